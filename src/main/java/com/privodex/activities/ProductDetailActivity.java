/*
 * Shows one menu product, lets the user pick its options, notes and quantity, and hands the
 * session with the updated cart back to the calling screen. onCreate reads the product, restaurant
 * and session from the intent or from saved state and fills the price views. It then either
 * rebuilds the option buttons from a product whose options are already loaded, or calls
 * startTracking to fetch them with one of two request tasks. Each option becomes a button whose
 * tag is its position; a tap opens dialog 74 as a single or multi choice list, or opens
 * ProductDetailSecondaryActivity for extended options. Those results write selections back into
 * menuProduct and rewrite the tapped button through currentOptionId and currentButtonPosition,
 * which must be set before each dialog opens. onAddItemToCart validates every option, then adds or
 * replaces the product in the cart and finishes with the session as the result.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.MenuProduct;
import com.privodex.model.MenuProductOption;
import com.privodex.model.MenuProductOption.SelectionMode;
import com.privodex.model.MenuProductOptionDetail;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.contactmanager.ContactMessageResult;
import com.privodex.services.contactmanager.ContactMessageTask;
import com.privodex.services.core.JSONClient.DialogType;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.core.WebClient;
import com.privodex.services.pizzapizzamanager.PizzaPizzaProductResult;
import com.privodex.services.pizzapizzamanager.PizzaPizzaProductTask;
import com.privodex.services.productmanager.GetProductOptionsByProductIDResult;
import com.privodex.services.productmanager.GetProductOptionsByProductIDTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.DialogState;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.simonvt.numberpicker.NumberPicker;

import unnamed.AnalyticsTracker;
import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.AppsFlyerEvents;
import unnamed.EventTracker;
import unnamed.GtmEventTracker;
import unnamed.PromotionCalculator;
import unnamed.SelectionAdapter;
import unnamed.TaggedSelection;

public class ProductDetailActivity extends BaseActivity {
	SelectionAdapter optionAdapter;
	Dialog singleChoiceDialog;
	Dialog multiChoiceDialog;
	Dialog quantityDialog;
	NumberPicker quantityPicker;
	Dialog notesDialog;
	ViewGroup contentContainer;
	private MenuProduct menuProduct;
	private TextView nameView;
	private TextView descriptionView;
	private TextView priceView;
	private TextView oldPriceView;
	private TextView priceFromView;
	private Button quantityButton;
	private Button addToCartButton;
	TypefaceSpan regularSpan;
	TypefaceSpan boldSpan;
	ProgressBar loadingProgress;
	/**
	 * Last quantity confirmed in the quantity dialog. The product's own count, not this field, is
	 * what the label and the total read.
	 */
	int count = 1;
	private RelativeLayout photoLayout;
	private ProgressBar photoProgress;
	private ImageView photoView;
	/**
	 * Id of the option being edited. getCurrentMenuProductOption uses it to look the option up in
	 * the dialogs, in updateOptionText and after the extended-option result. It is saved and
	 * restored under the key "current_option_name".
	 */
	Long currentOptionId = 0l;
	/**
	 * Scratch index used by the choice dialogs. -1 means idle and -2 is set while a list is built
	 * with an already selected detail. In the single-choice click it holds the detail index to
	 * mark as selected.
	 */
	int selectedDetailIndex = -1;
	private boolean modifyingProduct = false;
	/**
	 * True when the option buttons were rebuilt from saved state. addOptionButton then shows
	 * current selections instead of hints. onPrepareDialog clears it the first time the notes
	 * dialog is shown.
	 */
	private boolean notesFromSavedState = false;
	private LinearLayout optionsLayout;
	/**
	 * Position of this product in the cart, found by applyLoginResult. onAddItemToCart overwrites
	 * that entry when an existing product is being modified.
	 */
	int cartProductIndex = 0;
	/**
	 * Buttons in the order addOptionButton created them, with the notes button last. The index in
	 * this list equals each button's tag, so optionButtons.get(currentButtonPosition) finds the
	 * tapped button.
	 */
	private ArrayList<Button> optionButtons = new ArrayList<Button>();
	/**
	 * Position (tag) of the option button the user last opened or that validation flagged.
	 * updateOptionText and the single-choice click restyle the button at this index.
	 */
	private int currentButtonPosition = 0;
	private GetProductOptionsByProductIDTask productOptionsTask;
	/**
	 * Character limit for option summaries and notes shown on buttons. Longer text is cut to this
	 * length and "..." is appended.
	 */
	int maxNotesLength = 40;
	private PizzaPizzaProductTask pizzaProductTask;
	/**
	 * Kept in a field because Picasso holds targets weakly. Without this reference the target
	 * could be garbage collected before the photo arrives.
	 */
	private Target customPhotoTarget;
	private Button notesButton;
	/**
	 * Verb shown on the add button, chosen in onCreate between the modify and add strings. Every
	 * total refresh prefixes the price with it.
	 */
	String addLabel = "";
	int restaurantPosition = 0;
	String restaurantArrival = "";
	/**
	 * Used only to pull hour and minute for the cart's hour field. The 'T' and 'Z' are literal
	 * characters that split the output into date and time parts.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	/**
	 * True when the promotion calculator treats this product as a half promo product. The main
	 * price is then hidden and the flag is passed to every detail label and to the extended-option
	 * screen.
	 */
	boolean specialtyHalfPizza = false;
	boolean featuredProduct = false;
	private ContactMessageTask contactMessageTask;
	MenuProduct contactProduct;
	/**
	 * Stops the product contact message from being sent more than once during this activity's
	 * life. It is set only when the task actually starts.
	 */
	boolean contactSent = false;

	/**
	 * Handles the result of the contact message that sendContactMessage starts when an opened
	 * option has no details to show.
	 */
	private ServiceTaskCallback<ContactMessageResult> contactCallback = new ServiceTaskCallback<ContactMessageResult>() {
		@Override
		public void onSuccess(ContactMessageResult r) {
			onContactMessageResult(r);
		}

		public void onContactMessageResult(ContactMessageResult result) {
			// Only a result with response code 0 is logged; any other result is ignored without
			// telling the user.
			if (result != null && result.responseCode == 0) {
				logEvent("ContactMessage", "");
			}
		}

		@Override
		public void onFail() {
			// Shows dialog 59. Any exception thrown while showing it is swallowed, so a failed
			// send cannot crash the screen.
			try {
				showDialog(59);
			} catch (Exception e) {
			}
		}

		@Override
		public void onRefreshToken() {
			// The token needs refreshing, so the application is initialised again without a
			// dialog. lastTaskName was set to the contact task, so onTrackingFinished can send it
			// again.
			initApplicationWithDialog(DialogType.NONE);
		}
	};

	/**
	 * Builds the screen from saved state or from intent extras, shows price and photo, and starts
	 * or skips the option load. The order matters: fields and views must be set before
	 * applyLoginResult, addOptionButton or startTracking run, because all three read them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_detail);
		contentContainer = (ViewGroup) findViewById(R.id.product_detail_root);

		// Both spans go into every SpannableBuilder call in this class, the regular one first and
		// the second one after it.
		regularSpan = new CustomTypefaceSpan("", robotoRegular);
		boldSpan = new CustomTypefaceSpan("", robotoLight);

		// Summary length limit by screen density: 40 characters for low, medium and high density,
		// and 50 for extra-high and every other density.
		switch (displayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			maxNotesLength = 40;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			maxNotesLength = 40;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			maxNotesLength = 40;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			maxNotesLength = 50;
			break;

		default:
			maxNotesLength = 50;
		}

		// Obtenemos las medidas del dispositivo
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		Intent extras = getIntent();
		// Saved state wins over the intent. The saved calendar is checked against the session
		// limit at once, so a screen that sat in the background too long is closed through
		// onBackPressed.
		if (savedInstanceState != null) {
			this.session = (Session) savedInstanceState.getSerializable("extra_session");
			this.restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
			this.menuProduct = (MenuProduct) savedInstanceState.getSerializable("extra_menu_product");
			this.currentOptionId = savedInstanceState.getLong("current_option_name");
			this.currentButtonPosition = savedInstanceState.getInt("currentButtonPosition");
			this.restaurantPosition = savedInstanceState.getInt("restaurant_position");
			this.restaurantArrival = savedInstanceState.getString("restaurant_arrival");
			this.featuredProduct = savedInstanceState.getBoolean("featured_product", false);
			this.calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
			checkSessionTimeout(this.calendar);
		} else {
			this.restaurant = (Restaurant) extras.getSerializableExtra("extra_restaurant");
			this.menuProduct = (MenuProduct) extras.getSerializableExtra("extra_menu_product");
			this.session = (Session) extras.getSerializableExtra("extra_session");
			this.restaurantPosition = extras.getIntExtra("restaurant_position", 0);
			this.restaurantArrival = extras.getStringExtra("restaurant_arrival");
			this.featuredProduct = extras.getBooleanExtra("featured_product", false);
			this.calendar = Calendar.getInstance();
		}

		// Always read from the intent, even after a restore, because the saved state does not
		// store it. An activity's intent is kept across recreation.
		modifyingProduct = extras.getBooleanExtra("modifying_menu_product", false);

		if (modifyingProduct) {
			addLabel = getString(R.string.modify_product);
		} else {
			addLabel = getString(R.string.add_product);

			// Only adding a new product resets the stored cart state and records the arrival
			// value. Editing an existing cart entry leaves both as they are.
			AppPreferences.resetCartState(this);
			AppPreferences.saveRestaurantArrival(this, restaurantArrival);
		}

		optionsLayout = (LinearLayout) findViewById(R.id.options_layout);

		setupCustomActionBar(menuProduct.getName(), false, contentContainer, false);

		nameView = (TextView) findViewById(R.id.product_name);
		descriptionView = (TextView) findViewById(R.id.product_description);
		priceView = (TextView) findViewById(R.id.product_price);
		priceView.setTypeface(robotoMedium);
		priceFromView = (TextView) findViewById(R.id.product_price_from);
		priceFromView.setTypeface(robotoLight);
		oldPriceView = (TextView) findViewById(R.id.product_old_price);
		quantityButton = (Button) findViewById(R.id.quantity_button);
		addToCartButton = (Button) findViewById(R.id.add_to_cart_button);
		addToCartButton.setTypeface(robotoMedium);
		nameView.setTypeface(robotoMedium);
		nameView.setText(menuProduct.getName());
		descriptionView.setTypeface(robotoLight);
		descriptionView.setText(menuProduct.getDescription());
		loadingProgress = (ProgressBar) findViewById(R.id.options_progress);
		loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress), Mode.SRC_IN);
		photoProgress = (ProgressBar) findViewById(R.id.photo_progress);
		photoLayout = (RelativeLayout) findViewById(R.id.photo_layout);
		photoView = (ImageView) findViewById(R.id.photo_image);

		specialtyHalfPizza = PromotionCalculator.getInstance().isHalfPromoProduct(restaurant, session, menuProduct);

		// Order of cases: a half promo product hides the price, a discount applies only when both
		// the restaurant and the product allow it, and otherwise the list price is shown.
		if (specialtyHalfPizza) {
			priceView.setVisibility(View.GONE);
		} else if (restaurant.isDiscountEnabled()) {
			if (menuProduct.isAppliesDiscount()) {
				// Discount is a percentage of the list price. Example: a price of 10.00 with a
				// discount of 15 gives 10.00 - 1.50 = 8.50. The old price is then shown struck
				// through beside it.
				double discountValue = menuProduct.getPrice() - (menuProduct.getPrice() * restaurant.getDiscount() / 100);
				priceView.setText(String.valueOf(session.getCurrencySymbol() + twoDecimalFormat.format(discountValue)));
				priceView.setTypeface(robotoBold);
				priceView.setTextColor(getResources().getColor(R.color.discount_price));
				oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				oldPriceView.setTypeface(robotoRegular);
				oldPriceView.setText(String.valueOf(session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.getPrice())));
				oldPriceView.setVisibility(View.VISIBLE);
			} else {
				priceView.setText(String.valueOf(session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.getPrice())));
			}
		} else {
			priceView.setText(String.valueOf(session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.getPrice())));
		}

		// Initial label, for example the add label followed by " (" plus the currency symbol and
		// the total from calculateMenuProductTotal plus ")". The quantity, choice and
		// extended-option handlers rebuild the same string after every change.
		addToCartButton.setText(addLabel + " (" + session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.calculateMenuProductTotal()) + ")");

		// When editing a product whose options are already loaded, show its stored quantity and
		// find its index in the cart.
		if (modifyingProduct && menuProduct.isLoaded()) {
			applyLoginResult();
		}

		// After recreation with loaded options, the buttons are rebuilt here from the restored
		// product instead of being fetched again. One button is made per option plus the notes
		// button at position size().
		if (savedInstanceState != null && menuProduct.isLoaded()) {
			loadingProgress.setVisibility(View.GONE);
			applyLoginResult();

			notesFromSavedState = true;

			if (menuProduct != null && menuProduct.getOptions() != null) {
				for (int index = 0; index < menuProduct.getOptions().size(); index++) {
					addOptionButton(menuProduct.getOptions().get(index), "", index);
				}
				addOptionButton(null, getString(R.string.add_notes), menuProduct.getOptions().size());
			}

		} else {
			// Covers every launch that is not a restore with loaded options. startTracking either
			// builds buttons from a loaded product being modified or fetches the options over the
			// network.
			startTracking();
		}

		if (menuProduct.isPriceFrom()) {
			priceFromView.setVisibility(View.VISIBLE);
		}

		// With the "price from" label showing, the name's top margin is removed.
		if (priceFromView.getVisibility() != View.GONE) {
			((MarginLayoutParams) nameView.getLayoutParams()).topMargin = 0;
		}

		// Custom photo URL is WebClient.URL_CUSTOM_PHOTOS followed by the product's image value.
		// The photo layout only becomes visible once a bitmap has loaded.
		if (menuProduct.hasCustomPhoto()) {
			try {
				String photoSize = menuProduct.getImage();
				String urlRoute = WebClient.URL_CUSTOM_PHOTOS + photoSize;

				// Callbacks toggle the photo spinner: it is shown while preparing and hidden on
				// both success and failure. The image and its layout appear only on success.
				customPhotoTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
						try {
							photoProgress.setVisibility(View.GONE);
							photoView.setImageBitmap(bitmap);
							photoLayout.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						try {
							photoProgress.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						photoProgress.setVisibility(View.VISIBLE);
					}
				};

				Picasso.with(this).load(urlRoute).into(customPhotoTarget);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels each request task that was started and closes its dialog, so no request is left
	 * running for a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (productOptionsTask != null) {
			productOptionsTask.cancelDialog();
			productOptionsTask.cancel(true);
		}
		if (contactMessageTask != null) {
			contactMessageTask.cancelDialog();
			contactMessageTask.cancel(true);
		}
		if (pizzaProductTask != null) {
			pizzaProductTask.cancelDialog();
			pizzaProductTask.cancel(true);
		}
	}

	/**
	 * Closes the screen once the time since the given calendar reaches ApiConfig.maxAttempts read
	 * as minutes; otherwise the clock restarts at now. Example: a value of 30 gives 1,800,000 ms,
	 * so a gap of 31 minutes calls onBackPressed and a gap of 10 minutes resets the clock.
	 */
	public void checkSessionTimeout(Calendar calendar) {
		Calendar now = Calendar.getInstance();
		long maxSession = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);

		if (((now.getTime().getTime() - calendar.getTime().getTime()) >= maxSession)) {
			onBackPressed();
		} else
			this.calendar = Calendar.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so time spent away counts against the session
		// limit and each accepted resume restarts the clock.
		checkSessionTimeout(this.calendar);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent. Nothing onCreate already read is refreshed; only later
		// getIntent() calls see the new extras.
		super.setIntent(intent);
	}

	/**
	 * Shows the product's stored count on the quantity button and records where this product sits
	 * in the cart. onAddItemToCart later needs that index to replace the entry when modifying.
	 */
	@SuppressWarnings("deprecation")
	private void applyLoginResult() {
		updateQuantityLabel(-1);
		cartProductIndex = this.session.getCart().getMenuProductIndex(this.menuProduct);
	}

	/**
	 * Passing -1 means take the count from menuProduct; any other value is shown as given. The
	 * label is the quantity string, a line break, then the number, and the button is made visible.
	 */
	private void updateQuantityLabel(int quantity) {
		SpannableString quantityText = null;

		if (quantity != -1) {
			quantityText = SpannableBuilder.buildSplitSpannable(this, getString(R.string.quantity) + "\n" + quantity, regularSpan, boldSpan);
		} else {
			quantityText = SpannableBuilder.buildSplitSpannable(this, getString(R.string.quantity) + "\n" + menuProduct.getCount(), regularSpan, boldSpan);
		}

		quantityButton.setText(quantityText);
		quantityButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the option list. A loaded product being modified gets its buttons straight away.
	 * Otherwise the options are fetched: from the pizza product task when the restaurant name
	 * contains "PizzaPizza " (trailing space included), else from the product options task.
	 */
	private void startTracking() {
		// Cargamos las opciones del producto.
		if (modifyingProduct && menuProduct.isLoaded()) {
			loadingProgress.setVisibility(View.GONE);
			for (int index = 0; index < menuProduct.getOptions().size(); index++) {
				addOptionButton(menuProduct.getOptions().get(index), "", index);
			}
			addOptionButton(null, getString(R.string.add_notes), menuProduct.getOptions().size());

			quantityButton.setVisibility(View.VISIBLE);

		} else {
			if (restaurant.getName().contains("PizzaPizza ")) {
				// lastTaskName is set before the token check so that onTrackingFinished can call
				// startTracking again once the application has been initialised.
				lastTaskName = "mTaskPizzaPizzaProduct";

				if (AppPreferences.isTokenExpired(getApplicationContext())) {
					initApplicationWithDialog(DialogType.NONE);
				} else {
					pizzaProductTask = new PizzaPizzaProductTask(this);
					pizzaProductTask.setCallback(new ServiceTaskCallback<PizzaPizzaProductResult>() {

						@Override
						public void onSuccess(PizzaPizzaProductResult r) {
							onPizzaProductResult(r);
						}

						public void onPizzaProductResult(PizzaPizzaProductResult result) {
							if (result != null && result.responseCode == 0) {
								logEvent("GetProductOptionsPizzaPizza", "");
							} else {
								// Re-enables the add button and hides the spinner that
								// startTracking showed while the request ran.
								addToCartButton.setVisibility(View.VISIBLE);

								loadingProgress.setVisibility(View.GONE);
								addToCartButton.setClickable(true);

								// Label strings are copied onto the product before its options are
								// merged and its buttons are built.
								menuProduct.half_pizza = getString(R.string.half_pizza);
								menuProduct.personal_pizza = getString(R.string.personal_pizza);
								menuProduct.personal_half_pizza = getString(R.string.personal_half_pizza);
								menuProduct.pps_s_ingred_f = getString(R.string.pps_s_ingred_f);
								menuProduct.pps_s_ingred_1 = getString(R.string.pps_s_ingred_1);
								menuProduct.pps_s_ingred_2 = getString(R.string.pps_s_ingred_2);
								menuProduct.no_ingredient = getString(R.string.no_ingredient);

								// First load only: copies earlier selections from the product's
								// own options onto the freshly fetched options by matching detail
								// ids. Where the owning option has quantity 1 or less, the
								// matching detail is flagged selected. Where the quantity is above
								// 1, the detail is appended to its option's selected-details list,
								// and that list is created if absent. Example: an option with
								// quantity 2 and two detail ids both found in the result gives a
								// selected-details list of length 2.
								if (!menuProduct.isLoaded()) {
									for (int resultOptionsPosition = 0; resultOptionsPosition < result.getOptions().size(); resultOptionsPosition++) {
										for (int labelOptionsPosition = 0; labelOptionsPosition < result.getOptions().get(resultOptionsPosition).getDetails().size(); labelOptionsPosition++) {
											for (int objectOptionsPosition = 0; objectOptionsPosition < menuProduct.getOptions().size(); objectOptionsPosition++) {
												for (int objectDetailsPosition = 0; objectDetailsPosition < menuProduct.getOptions().get(objectOptionsPosition).getDetails().size(); objectDetailsPosition++) {
													if (result.getOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition).getId().equals(menuProduct.getOptions().get(objectOptionsPosition).getDetails().get(objectDetailsPosition).getId()) && (menuProduct.getOptions().get(objectOptionsPosition).getQuantity() <= 1)) {
														result.getOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition).setSelected(true);
													} else if (result.getOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition).getId().equals(menuProduct.getOptions().get(objectOptionsPosition).getDetails().get(objectDetailsPosition).getId()) && (menuProduct.getOptions().get(objectOptionsPosition).getQuantity() > 1)) {
														if (result.getOptions().get(resultOptionsPosition).getSelectedDetails() == null) {
															result.getOptions().get(resultOptionsPosition).setSelectedDetails(new ArrayList<MenuProductOptionDetail>());
														}
														result.getOptions().get(resultOptionsPosition).getSelectedDetails().add(result.getOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition));
													}
												}
											}
										}
									}

									// Marks the product loaded so this merge runs only once for
									// it.
									menuProduct.setLoaded(true);
								}

								// Fetched options replace the product's options before any button
								// is built, so each button's position indexes this new list.
								menuProduct.setOptions(result.getOptions());

								for (int position = 0; position < menuProduct.getOptions().size(); position++) {
									addOptionButton(menuProduct.getOptions().get(position), "", position);
								}
								addOptionButton(null, getString(R.string.add_notes), menuProduct.getOptions().size());
								// Run last, once the options exist, to show the quantity and find
								// the cart index.
								applyLoginResult();
							}
						}

						@Override
						public void onFail() {
							// On failure the add button is hidden, so the product cannot be added
							// without its options.
							addToCartButton.setVisibility(View.GONE);

							try {
								loadingProgress.setVisibility(View.GONE);
								showDialog(59);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onRefreshToken() {
							initApplicationWithDialog(DialogType.NONE);
						}
					});

					pizzaProductTask.execute(menuProduct.getId());
				}
			} else {
				// The standard product options request follows the same token check and replay
				// flow as the pizza request above.
				lastTaskName = "mTaskGetProductOptions";

				if (AppPreferences.isTokenExpired(getApplicationContext())) {
					initApplicationWithDialog(DialogType.NONE);
				} else {
					productOptionsTask = new GetProductOptionsByProductIDTask(this);
					productOptionsTask.setCallback(new ServiceTaskCallback<GetProductOptionsByProductIDResult>() {

						@Override
						public void onSuccess(GetProductOptionsByProductIDResult r) {
							onProductOptionsResult(r);
						}

						public void onProductOptionsResult(GetProductOptionsByProductIDResult result) {
							if (result != null && result.responseCode == 0) {
								logEvent("GetProductOptions", "");
							} else {
								addToCartButton.setVisibility(View.VISIBLE);

								loadingProgress.setVisibility(View.GONE);
								addToCartButton.setClickable(true);

								// Same id matching as in the pizza request: quantity 1 or less
								// flags the detail selected, a larger quantity adds it to the
								// option's selected-details list.
								if (!menuProduct.isLoaded()) {
									for (int resultOptionsPosition = 0; resultOptionsPosition < result.getProductOptions().size(); resultOptionsPosition++) {
										for (int labelOptionsPosition = 0; labelOptionsPosition < result.getProductOptions().get(resultOptionsPosition).getDetails().size(); labelOptionsPosition++) {
											for (int objectOptionsPosition = 0; objectOptionsPosition < menuProduct.getOptions().size(); objectOptionsPosition++) {
												for (int objectDetailsPosition = 0; objectDetailsPosition < menuProduct.getOptions().get(objectOptionsPosition).getDetails().size(); objectDetailsPosition++) {
													if (result.getProductOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition).getId().equals(menuProduct.getOptions().get(objectOptionsPosition).getDetails().get(objectDetailsPosition).getId()) && (menuProduct.getOptions().get(objectOptionsPosition).getQuantity() <= 1)) {
														result.getProductOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition).setSelected(true);
													} else if (result.getProductOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition).getId().equals(menuProduct.getOptions().get(objectOptionsPosition).getDetails().get(objectDetailsPosition).getId()) && (menuProduct.getOptions().get(objectOptionsPosition).getQuantity() > 1)) {
														if (result.getProductOptions().get(resultOptionsPosition).getSelectedDetails() == null) {
															result.getProductOptions().get(resultOptionsPosition).setSelectedDetails(new ArrayList<MenuProductOptionDetail>());
														}
														result.getProductOptions().get(resultOptionsPosition).getSelectedDetails().add(result.getProductOptions().get(resultOptionsPosition).getDetails().get(labelOptionsPosition));
													}
												}
											}
										}
									}

									menuProduct.setLoaded(true);
								}

								// Fetched options replace the product's options before the buttons
								// are built.
								menuProduct.setOptions(result.getProductOptions());

								for (int position = 0; position < menuProduct.getOptions().size(); position++) {
									addOptionButton(menuProduct.getOptions().get(position), "", position);
								}
								addOptionButton(null, getString(R.string.add_notes), menuProduct.getOptions().size());
								applyLoginResult();
							}
						}

						@Override
						public void onFail() {
							addToCartButton.setVisibility(View.GONE);

							try {
								loadingProgress.setVisibility(View.GONE);
								showDialog(59);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onRefreshToken() {
							initApplicationWithDialog(DialogType.NONE);
						}
					});

					productOptionsTask.execute(menuProduct.getId());
				}
			}

			// Set after the task has started: the spinner shows and the add button stops taking
			// clicks until a result callback re-enables it.
			loadingProgress.setVisibility(View.VISIBLE);
			addToCartButton.setClickable(false);
		}
	}

	/**
	 * showDialog builds dialog 73 first, the quantity dialog that assigns quantityPicker in
	 * onCreateDialog. Only after that call can the picker be set to the current count; a cached
	 * dialog would otherwise keep an older value.
	 */
	public void onQuantityClick(View view) {
		showDialog(73);
		quantityPicker.setValue(menuProduct.getCount());
	}

	/**
	 * Inflates one option or notes button, adds a 1 dp separator and then the button to
	 * optionsLayout, and records the button in optionButtons. A null option builds the notes
	 * button with the given text. The position becomes the tag, so callers must pass 0..n-1 for
	 * options and n for notes, in order.
	 */
	protected void addOptionButton(final MenuProductOption option, String text, final int position) {
		Button btn = (Button) getLayoutInflater().inflate(R.layout.item_product_option, contentContainer, false);
		btn.setTag(position);
		btn.setBackgroundResource(R.drawable.option_button_background);
		btn.setEllipsize(TruncateAt.END);
		btn.setMaxLines(2);
		btn.setTextColor(getResources().getColor(R.color.option_text));
		btn.setGravity(Gravity.LEFT);
		btn.setGravity(Gravity.CENTER_VERTICAL);

		// Density-scaled pixel sizes. Example: at density 2 the side and top padding is 20 px, the
		// bottom padding 10 px and the side margin 16 px.
		int size = (int) (displayMetrics.density * 10);
		int margin = (int) (displayMetrics.density * 8);
		int padding = (int) (displayMetrics.density * 5);

		// Creamos los parametros del boton y se los asignamos.
		LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		btn.setPadding(size, size, size, padding);
		paramsBtn.setMargins(margin, 0, margin, 0);
		btn.setLayoutParams(paramsBtn);

		if (option != null) {
			// Revisamos el tipo de seleccion
			option.calculateSelectionMode();

			// When editing or restoring, the button shows the option's current selections;
			// otherwise it shows the option name with an optional or required hint.
			if (modifyingProduct || notesFromSavedState) {
				setOptionButtonText(option, btn);
			} else {
				// Concatenamos el nombre y selecciona una opcion al mismo tiempo!
				SpannableString optionText = null;

				if (option.getSelectionMode() == SelectionMode.OPTIONAL) {
					optionText = SpannableBuilder.buildTwoLineEndSpannable(this, option.getName(), getString(R.string.option_optional), regularSpan, boldSpan, R.style.option_hint);
				} else {
					optionText = SpannableBuilder.buildTwoLineEndSpannable(this, option.getName(), getString(R.string.option_required), regularSpan, boldSpan, R.style.option_hint);
				}

				btn.setText(optionText, BufferType.SPANNABLE);
			}

			btn.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					Button b = (Button) v;
					// The tag read here becomes currentButtonPosition; updateOptionText later
					// rewrites the button at that index.
					currentButtonPosition = (Integer) b.getTag();

					// Abrir el dialogo del multichoice
					if (option.getSelectionMode() == SelectionMode.OPTIONAL) {
						// Selection type 35 routes dialog 74 to the multi-choice list in both
						// onCreateDialog and onPrepareDialog.
						DialogState.selectionType = 35;
						currentOptionId = option.getId();
						AnalyticsTracker.getInstance().trackScreen(getApplication(), getApplicationContext(), session, "Multiple_Choice");
						showDialog(74);
					}
					// Abrir el dialogo del singlechoice
					else if (option.getSelectionMode() == SelectionMode.SINGLE) {
						// Selection type 36 routes dialog 74 to the single-choice list.
						DialogState.selectionType = 36;
						currentOptionId = option.getId();
						AnalyticsTracker.getInstance().trackScreen(getApplication(), getApplicationContext(), session, "Single_Choice");
						showDialog(74);
					} else if (option.getSelectionMode() == SelectionMode.EXTENDED) {
						// Extended options skip dialog 74 and open the secondary screen; the
						// result comes back through onActivityResult.
						currentOptionId = option.getId();
						// Abrir la pantalla de opciones extendidas
						openOptionActivity(option);
					}
				}
			});
		} else {
			// Notes button. When editing or restoring and notes exist, it shows the notes string
			// and the stored notes, cut to maxNotesLength. Otherwise it shows the given text with
			// an empty second line.
			SpannableString optionText = null;

			if (modifyingProduct || notesFromSavedState) {
				if ((menuProduct.getNotes() == null || menuProduct.getNotes().equals(""))) {
					optionText = SpannableBuilder.buildOptionalSecondLineSpannable(this, text, "", regularSpan, boldSpan, R.style.notes_hint);
				} else {
					String notesText = menuProduct.getNotes().toString();

					// Example: with a limit of 40, notes of 55 characters are shown as their first
					// 40 characters followed by "...".
					if (notesText.length() > maxNotesLength) {
						notesText = menuProduct.getNotes().toString().substring(0, maxNotesLength) + "...";
					} else {
						notesText = menuProduct.getNotes().toString();
					}

					optionText = SpannableBuilder.buildOptionalSecondLineSpannable(this, getString(R.string.notes), notesText, regularSpan, boldSpan, R.style.option_value);

					btn.setText(optionText, BufferType.SPANNABLE);
				}

			} else {
				optionText = SpannableBuilder.buildOptionalSecondLineSpannable(this, text, "", regularSpan, boldSpan, R.style.notes_hint);
			}

			btn.setText(optionText, BufferType.SPANNABLE);

			btn.setBackgroundResource(R.drawable.notes_button_background);
			btn.setEllipsize(TruncateAt.END);
			btn.setMaxLines(2);
			btn.setTextColor(getResources().getColor(R.color.option_text));
			btn.setGravity(Gravity.LEFT);
			btn.setGravity(Gravity.CENTER_VERTICAL);

			// Notes button padding is larger than an option's: at density 2 the sides are 20 px,
			// the top 34 px and the bottom 32 px.
			int sizeNotes = (int) (displayMetrics.density * 10);
			int paddingNotes = (int) (displayMetrics.density * 16);
			int marginNotes = (int) (displayMetrics.density * 8);

			// Creamos los parametros del boton y se los asignamos.
			LinearLayout.LayoutParams paramsNotesBtn = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			btn.setPadding(sizeNotes, paddingNotes + 2, sizeNotes, paddingNotes);
			paramsNotesBtn.setMargins(marginNotes, 0, marginNotes, 0);
			btn.setLayoutParams(paramsNotesBtn);

			// The notes dialog's confirm handler needs this reference to rewrite the button.
			notesButton = btn;

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button b = (Button) v;
					currentButtonPosition = (Integer) b.getTag();
					AnalyticsTracker.getInstance().trackAddComments(getApplicationContext());
					showDialog(51);
				}
			});
		}

		// Line spacing of 5 dp is added to each button; at density 2 that is 10 px extra between
		// its two lines.
		int lineSpace = (int) (displayMetrics.density * 5);
		btn.setLineSpacing(lineSpace, 1);

		// Appending here keeps each button's list index equal to its tag, as long as buttons are
		// added in position order.
		optionButtons.add(btn);

		// Separador en el layout.
		View separator = new View(this);
		// Each button is preceded by a 1 dp separator inset by 8 dp on both sides.
		separator.setBackgroundResource(R.color.separator);
		LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayMetrics.density * 1));
		separatorParams.setMargins((int) (displayMetrics.density * 8), 0, (int) (displayMetrics.density * 8), 0);
		separator.setLayoutParams(separatorParams);
		optionsLayout.addView(separator);

		// Agregar opcion al layout
		optionsLayout.addView(btn);
	}

	/**
	 * Writes the option name and a comma-joined summary of its selections onto the button. The
	 * summary comes from the selected-details list when that list exists, otherwise from the
	 * details flagged selected. With nothing selected the optional hint is shown in hint style.
	 * Example: details A and C selected give "A, C".
	 */
	@SuppressLint("NewApi")
	private void setOptionButtonText(MenuProductOption option, Button button) {
		String optionDetailText = "";
		boolean detailsSelected = false;
		int stringResources = R.style.option_value;

		boolean showMultiplierText = false;

		// Detail labels get multiplier text only in a promotion restaurant and only for options
		// whose quantity is above 1.
		if (PromotionCalculator.getInstance().isPromotionRestaurant(restaurant, session) && option != null && option.getQuantity() != null && option.getQuantity() > 1) {
			showMultiplierText = true;
		}

		if (option.getSelectedDetails() != null) {
			int listingCount = 0;
			optionDetailText = "";
			for (int selectionPosition = 0; selectionPosition < option.getSelectedDetails().size(); selectionPosition++) {
				if (listingCount > 0) {
					optionDetailText += ", " + option.getSelectedDetails().get(selectionPosition).getOptionNameProductDetailList(session.getCurrencySymbol(), showMultiplierText, specialtyHalfPizza);
				} else {
					optionDetailText += option.getSelectedDetails().get(selectionPosition).getOptionNameProductDetailList(session.getCurrencySymbol(), showMultiplierText, specialtyHalfPizza);
				}

				listingCount++;
				detailsSelected = true;
			}
		} else if (option.getDetails() != null) {
			int listingCount = 0;
			optionDetailText = "";
			for (int selectionPosition = 0; selectionPosition < option.getDetails().size(); selectionPosition++) {
				if (option.getDetails().get(selectionPosition).isSelected()) {
					if (listingCount > 0) {
						optionDetailText += ", " + option.getDetails().get(selectionPosition).getOptionNameProductDetailList(session.getCurrencySymbol(), showMultiplierText, specialtyHalfPizza);
					} else {
						optionDetailText += option.getDetails().get(selectionPosition).getOptionNameProductDetailList(session.getCurrencySymbol(), showMultiplierText, specialtyHalfPizza);
					}

					listingCount++;
					detailsSelected = true;
				}
			}
		}

		// Si no tiene opcion seleccionada desactivamos.
		if (!detailsSelected) {
			optionDetailText = getString(R.string.option_optional);
			stringResources = R.style.option_hint;
		}

		// The summary is cut to maxNotesLength and "..." is added, as for notes.
		if (optionDetailText.length() > maxNotesLength) {
			optionDetailText = optionDetailText.substring(0, maxNotesLength) + "...";
		}

		SpannableString text = SpannableBuilder.buildTwoLineEndSpannable(this, option.getName(), optionDetailText, regularSpan, boldSpan, stringResources);
		button.setText(text, BufferType.SPANNABLE);
	}

	/**
	 * Managed dialogs are cached after the first showDialog, so this runs on every show and
	 * rebuilds the list for the current option. Dialog 74 is shared by both choice types, and
	 * selection type decides which content is set into it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (74 == id && DialogState.selectionType == 35) {
			multiChoiceDialog = dialog;
			setupMultiChoiceDialog(multiChoiceDialog);

		} else if (74 == id && DialogState.selectionType == 36) {
			singleChoiceDialog = dialog;
			setupSingleChoiceDialog(singleChoiceDialog);

		} else if (51 == id) {
			// Forces the keyboard open for the notes dialog, except on the first show after a
			// restore. The flag is then cleared so later shows open the keyboard too.
			if (!notesFromSavedState) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			notesFromSavedState = false;
		}
	}

	/**
	 * Builds each dialog the first time it is requested: 51 for notes, 74 for single or multiple
	 * choice depending on DialogState.selectionType, and 73 for quantity. Any other id goes to the
	 * base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog returnValue = null;

		if (51 == id) {
			notesDialog = new Dialog(this);
			notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			notesDialog.setCanceledOnTouchOutside(true);
			notesDialog.setCancelable(true);
			notesDialog.setContentView(R.layout.dialog_product_notes);

			((TextView) notesDialog.findViewById(R.id.notes_title)).setTypeface(robotoMedium);
			((TextView) notesDialog.findViewById(R.id.notes_subtitle)).setTypeface(robotoLight);

			final EditText notesInput = ((EditText) notesDialog.findViewById(R.id.notes_input));
			notesInput.setTypeface(robotoRegular);

			// Pre-fills the editor with existing notes so confirming without edits keeps them.
			if (menuProduct.getNotes() != null) {
				notesInput.setText(menuProduct.getNotes());
			}

			final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputManager != null) {
				inputManager.showSoftInput(notesInput, 0);
			}
			notesInput.requestFocus();

			((TextView) notesDialog.findViewById(R.id.notes_subtitle)).setTypeface(robotoLight);

			Button cancelButton = (Button) notesDialog.findViewById(R.id.notes_cancel);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsTracker.getInstance().trackCancelComments(getApplicationContext());

					inputManager.hideSoftInputFromWindow(notesInput.getWindowToken(), 0);
					notesDialog.dismiss();
				}
			});

			Button confirmButton = (Button) notesDialog.findViewById(R.id.notes_confirm);
			confirmButton.setTypeface(robotoRegular);
			confirmButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputManager.hideSoftInputFromWindow(notesInput.getWindowToken(), 0);
					// Notes are stored on the product before the button is rewritten. Empty input
					// clears the notes, and the button then shows the add-notes text again.
					menuProduct.setNotes(notesInput.getText().toString());

					int size = (int) (displayMetrics.density * 10);
					int margin = (int) (displayMetrics.density * 8);
					int padding;

					// Creamos los parametros del boton y se los asignamos.
					LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

					// Stored notes are shown as a second line, cut to maxNotesLength. The button
					// gets 10 dp vertical padding when notes exist and 16 dp when they are empty.
					if (!menuProduct.getNotes().equals("")) {
						String notesText = "";

						if (notesInput.getText().toString().length() > maxNotesLength) {
							notesText = notesInput.getText().toString().substring(0, maxNotesLength) + "...";
						} else {
							notesText = notesInput.getText().toString();
						}

						SpannableString optionText = SpannableBuilder.buildOptionalSecondLineSpannable(getApplicationContext(), getString(R.string.notes), notesText, regularSpan, boldSpan, R.style.option_value);

						padding = (int) (displayMetrics.density * 10);
						notesButton.setText(optionText, BufferType.SPANNABLE);
					} else {
						SpannableString text = SpannableBuilder.buildOptionalSecondLineSpannable(getApplicationContext(), getString(R.string.add_notes), notesInput.getText().toString(), regularSpan, boldSpan, R.style.option_value);

						int lineSpacing = (int) (displayMetrics.density * 5);
						notesButton.setLineSpacing(lineSpacing, 1);

						notesButton.setText(text, BufferType.SPANNABLE);
						padding = (int) (16 * displayMetrics.density);
					}
					notesButton.setPadding(size, padding, size, padding);
					paramsBtn.setMargins(margin, 0, margin, 0);
					notesButton.setLayoutParams(paramsBtn);

					notesDialog.dismiss();
				}
			});

			returnValue = notesDialog;

		} else if (74 == id && DialogState.selectionType == 35) {
			multiChoiceDialog = new Dialog(this);
			multiChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			multiChoiceDialog.setCanceledOnTouchOutside(true);
			multiChoiceDialog.setCancelable(true);
			setupMultiChoiceDialog(multiChoiceDialog);
			returnValue = multiChoiceDialog;

		} else if (74 == id && DialogState.selectionType == 36) {
			singleChoiceDialog = new Dialog(this);
			singleChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			singleChoiceDialog.setCancelable(true);
			singleChoiceDialog.setCanceledOnTouchOutside(true);
			setupSingleChoiceDialog(singleChoiceDialog);
			returnValue = singleChoiceDialog;

		} else if (73 == id) {
			quantityDialog = new Dialog(this);
			quantityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			quantityDialog.setCancelable(true);
			quantityDialog.setCanceledOnTouchOutside(true);
			quantityDialog.setContentView(R.layout.dialog_product_quantity);

			((TextView) quantityDialog.findViewById(R.id.quantity_title)).setTypeface(robotoMedium);
			quantityPicker = (NumberPicker) quantityDialog.findViewById(R.id.quantity_picker);
			// Quantity is limited to 1..100. The decrease button does nothing at 1.
			quantityPicker.setMaxValue(100);
			quantityPicker.setMinValue(1);

			try {
				quantityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			} catch (Exception e) {
				e.printStackTrace();
			}

			quantityPicker.setClickable(false);
			quantityPicker.setFocusable(true);
			quantityPicker.setFocusableInTouchMode(true);
			quantityPicker.setValue(menuProduct.getCount());

			quantityDialog.findViewById(R.id.quantity_decrease).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (quantityPicker.getValue() != 1) {
						quantityPicker.setValue(quantityPicker.getValue() - 1);
					}
				}
			});
			quantityDialog.findViewById(R.id.quantity_increase).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quantityPicker.setValue(quantityPicker.getValue() + 1);
				}
			});

			Button cancelButton = (Button) quantityDialog.findViewById(R.id.quantity_cancel);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					quantityDialog.dismiss();
				}
			});

			Button confirmButton = (Button) quantityDialog.findViewById(R.id.quantity_confirm);
			confirmButton.setTypeface(robotoRegular);
			confirmButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirm stores the picked value on the product, then refreshes the quantity
					// label and the total; cancel leaves the count unchanged.
					count = quantityPicker.getValue();
					menuProduct.setCount(count);
					updateQuantityLabel(count);
					addToCartButton
					        .setText(addLabel + " (" + session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.calculateMenuProductTotal()) + ")");
					quantityDialog.dismiss();
				}
			});

			returnValue = quantityDialog;
		} else {
			returnValue = super.onCreateDialog(id);
		}

		return returnValue;
	}

	/**
	 * The toolbar home button behaves like back, which returns the session with a cancelled
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * Fills the single-choice dialog with the current option's details and makes a row tap select
	 * exactly one detail and close the dialog. Details tagged "pps_hidden" get no row, so a row's
	 * position can differ from the detail's index. Each TaggedSelection therefore carries the
	 * detail index i.
	 */
	@SuppressLint("NewApi")
	private void setupSingleChoiceDialog(Dialog dialog) {
		singleChoiceDialog = dialog;
		singleChoiceDialog.setContentView(R.layout.dialog_single_choice);
		ListView listView = (ListView) singleChoiceDialog.findViewById(R.id.single_choice_list);

		// Over-scroll mode exists from API 9, hence the version check.
		if (Build.VERSION.SDK_INT > 8) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		TextView tv = (TextView) singleChoiceDialog.findViewById(R.id.single_choice_title);
		tv.setTypeface(robotoMedium);
		// Relies on currentOptionId having been set by the button click or by validateOptions
		// before showDialog(74).
		MenuProductOption currentOption = menuProduct.getCurrentMenuProductOption(currentOptionId);
		tv.setText(currentOption.getName());

		// Se cargan las opciones a mostrar en la lista del dialog.
		ArrayList<MenuProductOptionDetail> objects = currentOption.getDetails();
		String[] itemsToShow = new String[objects.size()];

		int selectedForListing = -1;

		// An option with no details starts the product contact message; sendContactMessage sends
		// it at most once.
		if (objects.size() == 0) {
			this.contactProduct = menuProduct;
			sendContactMessage();
		}

		ArrayList<TaggedSelection> globals = new ArrayList<TaggedSelection>();
		for (int i = 0; i < itemsToShow.length; i++) {
			itemsToShow[i] = String.valueOf(objects.get(i).getOptionNameProductDetailList(session.getCurrencySymbol(), false, specialtyHalfPizza));

			if (currentOption.getDetails().get(i).getTags() == null || (currentOption.getDetails().get(i).getTags() != null && !currentOption.getDetails().get(i).getTags().contains("pps_hidden"))) {
				if (currentOption.getDetails().get(i).isSelected()) {
					globals.add(new TaggedSelection(true, itemsToShow[i], i));
					// selectedForListing ends as the row of the last selected visible detail.
					// Example: details [A, hidden B, C] with C selected give rows A and C, so
					// selectedForListing is 1.
					selectedDetailIndex = -2;
					selectedForListing = globals.size() - 1;
				} else {
					globals.add(new TaggedSelection(false, itemsToShow[i], i));
				}
			}
		}

		// The initial selected count is 1 if a visible detail is already selected, else 0.
		optionAdapter = new SelectionAdapter(ProductDetailActivity.this, globals, true, robotoRegular, robotoMedium, currentOption.getMaxQuantity(),
		        selectedForListing != -1 ? 1 : 0);

		listView.setAdapter(optionAdapter);

		if (selectedDetailIndex == -2 && selectedForListing != -1) {
			scrollToSelected(listView, selectedForListing);
		}

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SelectionAdapter adapter = ((SelectionAdapter) parent.getAdapter());
				TaggedSelection tagSelected = adapter.getItem(position);

				// A single choice clears every row and then activates the tapped one.
				for (int ch = 0; ch < adapter.getCount(); ch++) {
					adapter.getItem(ch).setActive(false);
				}

				tagSelected.setActive(true);

				// CONFIRMAR QUE NO HAGA FALTA VALIDAR EL CHECKED
				selectedDetailIndex = tagSelected.getCount();
				adapter.notifyDataSetChanged();

				if (selectedDetailIndex != -2) {
					// Deseleccionamos todas las opciones de la lista.
					for (int position2 = 0; position2 < menuProduct.getCurrentMenuProductOption(currentOptionId).getDetails().size(); position2++) {
						menuProduct.getCurrentMenuProductOption(currentOptionId).getDetails().get(position2).setSelected(false);
					}
					// Clears the selected flag on every detail of the option, then sets it only on
					// the chosen one, so validateOptions counts exactly one for a SINGLE option.
					menuProduct.getCurrentMenuProductOption(currentOptionId).getDetails().get(selectedDetailIndex).setSelected(true);
				}

				// Actualizamos el precio.
				addToCartButton
				        .setText(addLabel + " (" + session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.calculateMenuProductTotal()) + ")");

				// Actualizamos la opcion a la que le pertenecen el texto pequeno.
				updateOptionText(false);
				// Reset after the button text is rebuilt, so the next dialog starts idle.
				selectedDetailIndex = -1;

				// Restores the normal background and padding in case validateOptions had marked
				// this button as an error.
				optionButtons.get(currentButtonPosition).setBackgroundResource(R.drawable.option_button_background);
				int size = (int) (displayMetrics.density * 10);
				int padding = (int) (displayMetrics.density * 5);
				optionButtons.get(currentButtonPosition).setPadding(size, size, size, padding);

				singleChoiceDialog.dismiss();
			}
		});

		Button cancelButton = (Button) singleChoiceDialog.findViewById(R.id.single_choice_cancel);
		cancelButton.setTypeface(robotoRegular);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves the option's details unchanged; only a row tap writes a selection.
				selectedDetailIndex = -1;
				singleChoiceDialog.dismiss();
			}
		});
	}

	/**
	 * Scrolling waits for a layout change listener because the list has no height until it is laid
	 * out. The listener stays attached, so the position is applied again on each later layout
	 * change.
	 */
	private void scrollToSelected(final ListView listView, final int selectedForListing) {
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				try {
					int listHeight = listView.getHeight();
					int itemHeight = (int) (displayMetrics.density * 40);
					// Uses an assumed row height of 40 dp to place the selected row near the
					// middle of the list. Example: in a 400 px list at density 2, the offset is
					// 200 - 40 = 160 px. The index given is the row of the selected detail in
					// the list.
					listView.setSelectionFromTop(selectedForListing, (listHeight / 2) - (itemHeight / 2));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills the multi-choice dialog from the current option's visible details. Taps only toggle
	 * rows in the adapter; the option's details are written only when confirm is pressed, so
	 * cancel discards the toggles.
	 */
	@SuppressLint("NewApi")
	private void setupMultiChoiceDialog(Dialog dialog) {
		multiChoiceDialog = dialog;
		multiChoiceDialog.setContentView(R.layout.dialog_multi_choice);
		ListView listView = (ListView) multiChoiceDialog.findViewById(R.id.multi_choice_list);

		if (Build.VERSION.SDK_INT > 8) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		TextView tv = (TextView) multiChoiceDialog.findViewById(R.id.multi_choice_title);
		tv.setTypeface(robotoMedium);
		MenuProductOption currentOption = menuProduct.getCurrentMenuProductOption(currentOptionId);
		tv.setText(currentOption.getName());

		// Se cargan las opciones a mostrar en la lista del dialog.
		ArrayList<MenuProductOptionDetail> objects = currentOption.getDetails();
		String[] itemsToShow = new String[objects.size()];

		if (objects.size() == 0) {
			this.contactProduct = menuProduct;
			sendContactMessage();
		}

		ArrayList<TaggedSelection> globals = new ArrayList<TaggedSelection>();
		// Counts the details already selected so the adapter starts at that count against the
		// option's maximum.
		int itemsSelected = 0;
		int selectedForListing = -1;

		for (int i = 0; i < itemsToShow.length; i++) {
			itemsToShow[i] = String.valueOf(objects.get(i).getOptionNameProductDetailList(session.getCurrencySymbol(), false, specialtyHalfPizza));

			if (currentOption.getDetails().get(i).getTags() == null || (currentOption.getDetails().get(i).getTags() != null && !currentOption.getDetails().get(i).getTags().contains("pps_hidden"))) {
				if (currentOption.getDetails().get(i).isSelected()) {
					globals.add(new TaggedSelection(true, itemsToShow[i], i));
					selectedDetailIndex = -2;
					itemsSelected++;
					selectedForListing = globals.size() - 1;
				} else {
					globals.add(new TaggedSelection(false, itemsToShow[i], i));
				}
			}
		}

		optionAdapter = new SelectionAdapter(ProductDetailActivity.this, globals, false, robotoRegular, robotoMedium, currentOption.getMaxQuantity(), itemsSelected);

		listView.setAdapter(optionAdapter);

		if (selectedDetailIndex == -2 && selectedForListing != -1) {
			scrollToSelected(listView, selectedForListing);
		}

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SelectionAdapter adapter = ((SelectionAdapter) parent.getAdapter());

				TaggedSelection tagSelected = adapter.getItem(position);

				// Tapping an active row frees a slot. An inactive row is activated only when there
				// is no limit or the count is below it. Example: with a limit of 2 and two rows
				// active, a third tap changes nothing.
				if (tagSelected.getActive()) {
					adapter.getItem(position).setActive(false);
					adapter.decrementSelected();
				} else {
					if (adapter.getLimit() == null || adapter.getSelectedCount() < adapter.getLimit()) {
						adapter.getItem(position).setActive(true);
						adapter.incrementSelected();
						selectedDetailIndex = position;
					}
				}

				adapter.notifyDataSetChanged();
			}
		});

		Button cancelButton = (Button) multiChoiceDialog.findViewById(R.id.multi_choice_cancel);
		cancelButton.setTypeface(robotoRegular);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedDetailIndex = -1;
				multiChoiceDialog.dismiss();
			}
		});

		Button confirmButton = (Button) multiChoiceDialog.findViewById(R.id.multi_choice_confirm);
		confirmButton.setTypeface(robotoRegular);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MenuProductOption currentOption = menuProduct.getCurrentMenuProductOption(currentOptionId);

				int index = 0;
				// Writes the adapter back by skipping "pps_hidden" details with a separate row
				// counter, which must match how the list was built. Example: details [A, hidden B,
				// C] map rows 0 and 1 to A and C, and B is left as it was.
				for (int position = 0; position < currentOption.getDetails().size(); position++) {
					if (currentOption.getDetails().get(position).getTags() == null || (currentOption.getDetails().get(position).getTags() != null && !currentOption.getDetails().get(position).getTags().contains("pps_hidden"))) {
						menuProduct.getCurrentMenuProductOption(currentOptionId).getDetails().get(position).setSelected(optionAdapter.getItem(index).getActive());
						index++;
					}
				}

				// Actualizamos el precio.
				addToCartButton
				        .setText(addLabel + " (" + session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.calculateMenuProductTotal()) + ")");

				// Actualizamos la opcion a la que le pertenecen el texto pequeno.
				updateOptionText(false);
				selectedDetailIndex = -1;

				multiChoiceDialog.dismiss();
			}
		});
	}

	/**
	 * Rewrites the button at currentButtonPosition for the option at currentOptionId. true reads
	 * the option's selected-details list, as filled by the extended-option screen. false reads the
	 * selected flags on its details, as set by the choice dialogs.
	 */
	@SuppressLint("NewApi")
	public void updateOptionText(boolean isDetailsArraySelection) {
		String optionDetailText = "";
		boolean detailsSelected = false;
		MenuProductOption currentOption = menuProduct.getCurrentMenuProductOption(currentOptionId);
		int stringResources = R.style.option_value;
		boolean showMultiplierText = false;

		// Multiplier text is shown only in a promotion restaurant for an option whose quantity is
		// above 1.
		if (PromotionCalculator.getInstance().isPromotionRestaurant(restaurant, session)) {
			if (currentOption != null && currentOption.getQuantity() != null && currentOption.getQuantity() > 1) {
				showMultiplierText = true;
			}
		}

		if (isDetailsArraySelection) {
			if (currentOption.getSelectedDetails() != null) {
				// Si no tiene opcion seleccionada desactivamos.
				if (currentOption.getSelectedDetails().size() == 0) {
					// An empty selected-details list shows the required hint. A null list leaves
					// the text empty.
					optionDetailText = getResources().getString(R.string.option_required);
				}

				for (int position = 0, listingCount = 0; position < currentOption.getSelectedDetails().size(); position++) {
					if (listingCount > 0) {
						optionDetailText += ", "
						        + currentOption.getSelectedDetails().get(position).getOptionNameProductDetailList(session.getCurrencySymbol(), showMultiplierText,
						                specialtyHalfPizza);
					} else {
						optionDetailText += currentOption.getSelectedDetails().get(position).getOptionNameProductDetailList(session.getCurrencySymbol(),
						        showMultiplierText, specialtyHalfPizza);
					}

					listingCount++;
				}
			}
		} else {
			int listingCount = 0;
			optionDetailText = "";
			for (int selectionPosition = 0; selectionPosition < currentOption.getDetails().size(); selectionPosition++) {
				if (currentOption.getDetails().get(selectionPosition).isSelected()) {
					if (listingCount > 0) {
						optionDetailText += ", "
						        + currentOption.getDetails().get(selectionPosition).getOptionNameProductDetailList(session.getCurrencySymbol(),
						                showMultiplierText, specialtyHalfPizza);
					} else {
						optionDetailText += currentOption.getDetails().get(selectionPosition).getOptionNameProductDetailList(session.getCurrencySymbol(),
						        showMultiplierText, specialtyHalfPizza);
					}

					listingCount++;
					detailsSelected = true;
				}
			}

			// Si no tiene opcion seleccionada desactivamos.
			if (!detailsSelected) {
				optionDetailText = getString(R.string.option_optional);
				stringResources = R.style.option_hint;
			}
		}

		// Cut to maxNotesLength and "..." appended. Example: a 62-character summary with a limit
		// of 50 becomes 53 characters.
		if (optionDetailText.length() > maxNotesLength) {
			optionDetailText = optionDetailText.substring(0, maxNotesLength) + "...";
		}

		SpannableString detailText = null;

		// The required hint is drawn with the same span for both lines and the hint style; any
		// other text uses the regular span and the chosen style.
		if (optionDetailText.equals(getResources().getString(R.string.option_required))) {
			detailText = SpannableBuilder.buildTwoLineEndSpannable(this, currentOption.getName(), optionDetailText, boldSpan, boldSpan, R.style.option_hint);
		} else {
			detailText = SpannableBuilder.buildTwoLineEndSpannable(this, currentOption.getName(), optionDetailText, regularSpan, boldSpan, stringResources);
		}

		optionButtons.get(currentButtonPosition).setText(detailText, BufferType.SPANNABLE);
	}

	/**
	 * Does nothing while validateOptions fails, since that call has already opened the failing
	 * option. Otherwise it updates the cart and finishes with RESULT_OK and the session, which the
	 * caller must read back because the cart lives inside it.
	 */
	public void onAddItemToCart(View view) {
		if (validateOptions()) {
			// A new cart identifier is created only when the cart has no products yet.
			if (!session.getCart().hasProducts()) {
				String mUuid = UUID.randomUUID().toString();
				AppPreferences.saveCartUuid(this, mUuid);
				Log.i(logTag, "Cart UUID: " + mUuid);
			}

			// Modifying replaces the entry at cartProductIndex. In a promotion restaurant a count
			// above 1 is split into single units. Example: count 3 sets the entry to count 1 and
			// then adds the product twice more, tracking each add.
			if (modifyingProduct) {
				if (PromotionCalculator.getInstance().isPromotionRestaurant(restaurant, session)) {
					int count = menuProduct.getCount();

					if (count > 1) {
						menuProduct.setCount(1);
						session.getCart().getProducts().set(cartProductIndex, menuProduct);
						for (int position = 0; position < count - 1; position++) {
							GtmEventTracker.getInstance().trackAddCartClicked(this, session, restaurant, menuProduct, appVersionName, featuredProduct);
							session.getCart().add(menuProduct, restaurant.isPickUp());
						}
					} else {
						// A single unit replaces the entry and then recomputes promotions using
						// the pickup flag and the cart's day and hour.
						session.getCart().getProducts().set(cartProductIndex, menuProduct);
						PromotionCalculator.getInstance().applyPromotions(restaurant.isPickUp(), session.getCart().getProducts(), session.getCart().getPromotions(),
						        session.getCart().getDayOfWeek(), session.getCart().getHour());
					}
				} else {
					session.getCart().getProducts().set(cartProductIndex, menuProduct);
				}
			} else {
				boolean isFirstProduct = false;
				// First product in an empty or missing cart: the cart start is tracked when event
				// tracking is enabled, the start time is stored, and the first-product flag is set
				// for the later tracking check.
				if (session.getCart() == null || session.getCart().getProducts().size() == 0) {
					if (AppPreferences.isEventTrackingEnabled(getApplicationContext())) {
						EventTracker.getInstance().trackCartStarted(this.session, this, this.restaurant, this.restaurantPosition, this.restaurantArrival);
					}

					long time = Calendar.getInstance().getTime().getTime();
					AppPreferences.saveCartStartTime(getApplicationContext(), time);

					isFirstProduct = true;
				}

				if (restaurant.getName().contains("PizzaPizza ")) {
					try {
						Calendar cal = Calendar.getInstance();
						Date date = cal.getTime();

						// The hour is stored as hour and minute digits joined. Example: a time
						// part "14:05:33Z" splits into "14", "05" and "33Z", giving 1405. Any
						// parse error is printed and the cart's hour and day stay unchanged.
						String[] str = dateFormat.format(date).split("T");
						String[] resultSplit = str[1].split(":");

						String hourWithoutSplit = resultSplit[0] + resultSplit[1];

						session.getCart().setHour(Integer.parseInt(hourWithoutSplit));
						session.getCart().setDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				GtmEventTracker.getInstance().trackAddCartClicked(this, session, restaurant, menuProduct, appVersionName, featuredProduct);

				if (AppPreferences.isAppboyEnabled(getApplicationContext())) {
					AppboyTracker.logAddToBasket(this);

					// The abandoned-cart product changes only to a different product with a higher
					// price than the stored one. The price is stored as an int, so 12.99 is kept
					// as 12.
					if (AppPreferences.getAbandonedCartProductId(this) != menuProduct.getId() && menuProduct.getPrice() > AppPreferences.getAbandonedCartProductPrice(this)) {
						AppPreferences.saveAbandonedCartProductId(this, menuProduct.getId());
						AppPreferences.saveAbandonedCartProductPrice(this, menuProduct.getPrice().intValue());

						AppboyTracker.getInstance().setAbandonedCartProduct(this, menuProduct);
					}
				}

				session.getCart().add(menuProduct, restaurant.isPickUp());

				// The featured flag and this product's id are written to the cart only when the
				// screen was opened for a featured product.
				if (featuredProduct) {
					session.getCart().setFeaturedProducts(featuredProduct);
					session.getCart().setFeaturedProductsId(menuProduct.getId());
				}

				if (isFirstProduct && getResources().getBoolean(R.bool.first_product_tracking)) {
					AppsFlyerEvents.trackCartStarted(getApplicationContext(), session);
				}
			}

			Intent returnIntent = new Intent();
			returnIntent.putExtra("extra_session", session);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * Returns true only when the restaurant accepts the order and every option passes its rule.
	 * The first option that fails gets an error background, becomes the current option and is
	 * reopened, in its dialog or in the secondary screen, and false is returned. Later options are
	 * not checked in that call.
	 */
	private boolean validateOptions() {
		boolean returnValue = false;

		// A restaurant whose opened value is not 1 passes only if it accepts pre-orders; otherwise
		// dialog 60 shows the closed message.
		if (restaurant.getOpened() != 1 && !restaurant.isAcceptsPreOrder()) {
			dialogMessage = getString(R.string.restaurant_closed);
			showDialog(60);

		} else {
			for (int position = 0; position < menuProduct.getOptions().size(); position++) {
				// Revisar las opciones obligatorias
				int selectedDetails = 0;

				// Verificamos detalles seleccionados (por array)
				if (menuProduct.getOptions().get(position).getSelectedDetails() != null) {
					// Two counts are kept: the size of the selected-details list, which the
					// extended rules use, and the number of details flagged selected, which the
					// single and optional rules use.
					selectedDetails = menuProduct.getOptions().get(position).getSelectedDetails().size();
				}

				// Verificamos detalles seleccionados (por lista de detalles)
				int selectedDetailsCount = 0;
				for (int selectedDetailsposition = 0; selectedDetailsposition < menuProduct.getOptions().get(position).getDetails().size(); selectedDetailsposition++) {
					if (menuProduct.getOptions().get(position).getDetails().get(selectedDetailsposition).isSelected()) {
						selectedDetailsCount++;
					}
				}

				// A SINGLE option passes only with exactly one flagged detail.
				if (menuProduct.getOptions().get(position).getSelectionMode() == SelectionMode.SINGLE) {
					if (selectedDetailsCount != 1) {
						// No tiene opcion seleccionada: desplegamos el single choice dialog
						currentButtonPosition = position;

						DialogState.selectionType = 36;
						currentOptionId = menuProduct.getOptions().get(position).getId();

						optionButtons.get(currentButtonPosition).setBackgroundResource(R.drawable.option_button_error);
						int size = (int) (displayMetrics.density * 10);
						int padding = (int) (displayMetrics.density * 5);
						optionButtons.get(currentButtonPosition).setPadding(size, size, size, padding);

						showDialog(74);

						return returnValue;
					}
				} else if (menuProduct.getOptions().get(position).getSelectionMode() == SelectionMode.OPTIONAL) {
					// Revisar las opcionales
					if (menuProduct.getOptions().get(position).getMinQuantity() != null && menuProduct.getOptions().get(position).getMinQuantity() != null) {

						// With a minimum set, an optional option fails below the minimum, or above
						// a maximum that is set and not 0. Example: minimum 1, maximum 3 and four
						// selected fails. When the maximum is 0, the count must equal the option's
						// quantity.
						if (selectedDetailsCount < menuProduct.getOptions().get(position).getMinQuantity()
						        || (menuProduct.getOptions().get(position).getMaxQuantity() != null && selectedDetailsCount > menuProduct.getOptions().get(position).getMaxQuantity() && menuProduct.getOptions().get(position).getMaxQuantity() != 0)) {
							currentButtonPosition = position;
							DialogState.selectionType = 35;
							currentOptionId = menuProduct.getOptions().get(position).getId();
							optionButtons.get(currentButtonPosition).setBackgroundResource(R.drawable.option_button_error);
							int size = (int) (displayMetrics.density * 10);
							int padding = (int) (displayMetrics.density * 5);
							optionButtons.get(currentButtonPosition).setPadding(size, size, size, padding);

							showDialog(74);
							return returnValue;
						} else {
							if (menuProduct.getOptions().get(position).getMaxQuantity() != null && menuProduct.getOptions().get(position).getMaxQuantity() == 0 && menuProduct.getOptions().get(position).getQuantity() != selectedDetailsCount) {
								currentButtonPosition = position;
								DialogState.selectionType = 35;
								currentOptionId = menuProduct.getOptions().get(position).getId();
								optionButtons.get(currentButtonPosition).setBackgroundResource(R.drawable.option_button_error);
								int size = (int) (displayMetrics.density * 10);
								int padding = (int) (displayMetrics.density * 5);
								optionButtons.get(currentButtonPosition).setPadding(size, size, size, padding);

								showDialog(74);
								return returnValue;
							}
						}
					} else {
						// Obtenemos el conteo de selección
						if (menuProduct.getOptions().get(position).getQuantity() != selectedDetailsCount && menuProduct.getOptions().get(position).getQuantity() != 0) {
							// Reached when no minimum is set: the flagged count must equal the
							// option's quantity, unless that quantity is 0.
							currentButtonPosition = position;
							DialogState.selectionType = 35;
							currentOptionId = menuProduct.getOptions().get(position).getId();
							optionButtons.get(currentButtonPosition).setBackgroundResource(R.drawable.option_button_error);
							int size = (int) (displayMetrics.density * 10);
							int padding = (int) (displayMetrics.density * 5);
							optionButtons.get(currentButtonPosition).setPadding(size, size, size, padding);

							showDialog(74);
							return returnValue;
						}
					}
				} else if (menuProduct.getOptions().get(position).getSelectionMode() == SelectionMode.EXTENDED) {
					// Revisar las extendidas
					if ((menuProduct.getOptions().get(position).getMinQuantity() == null && menuProduct.getOptions().get(position).getMinQuantity() == null)) {
						// Obtenemos el conteo de selección
						if (selectedDetails != menuProduct.getOptions().get(position).getQuantity()) {
							// Extended option with no minimum: the selected-details list must hold
							// exactly the option's quantity.
							currentButtonPosition = position;
							currentOptionId = menuProduct.getOptions().get(position).getId();

							openOptionActivity(menuProduct.getOptions().get(position));
							return returnValue;
						}
					} else if (menuProduct.getOptions().get(position).getMinQuantity() != null && selectedDetails < menuProduct.getOptions().get(position).getMinQuantity()) {
						currentButtonPosition = position;
						currentOptionId = menuProduct.getOptions().get(position).getId();

						openOptionActivity(menuProduct.getOptions().get(position));
						return returnValue;
					}
				}
			}

			// Reached only after every option passed.
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Opens the secondary screen with request code 37 for the product option whose name matches.
	 * Later matches overwrite earlier ones, so the last option with that name is sent. Promotion,
	 * half-pizza and personal-pizza flags go with it; the personal-pizza flag is recomputed first
	 * in promotion restaurants.
	 */
	private void openOptionActivity(MenuProductOption option) {
		MenuProductOption selectedOption = null;

		// Obtenemos la opción seleccionada.
		for (int productOptionsCount = 0; productOptionsCount < menuProduct.getOptions().size(); productOptionsCount++) {
			selectedOption = menuProduct.getOptions().get(productOptionsCount).getName()
			        .equals(option.getName()) ? menuProduct.getOptions().get(productOptionsCount) : selectedOption;
		}

		Intent intent = new Intent(this, ProductDetailSecondaryActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_menu_product_option", selectedOption);

		boolean isPizzaPizza = PromotionCalculator.getInstance().isPromotionRestaurant(restaurant, session);

		intent.putExtra("is_pizza_pizza", isPizzaPizza);
		intent.putExtra("is_especialidad_por_mitad", specialtyHalfPizza);

		// Comprobamos la personal pizza
		if (isPizzaPizza) {
			menuProduct.checkAndSetProductPersonalPizza();
		}

		intent.putExtra("is_personal_pizza", menuProduct.isPersonalPizza);
		startActivityForResult(intent, 37);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode && 37 == requestCode) {

			// Handles only a successful result for request 37 that carries an option. Every option
			// with the same name is replaced by the returned one, then the total and the button
			// text are refreshed.
			MenuProductOption optionData = (MenuProductOption) data.getSerializableExtra("extra_menu_product_option");

			if (optionData != null) {
				for (int menuProductOptionsPosition = 0; menuProductOptionsPosition < menuProduct.getOptions().size(); menuProductOptionsPosition++) {
					// Se actualizan los valores de la lista de menuProduct.getOptions() con la optionData de la activity.
					if (menuProduct.getOptions().get(menuProductOptionsPosition).getName().equals(optionData.getName())) {
						menuProduct.getOptions().set(menuProductOptionsPosition, optionData);
					}
				}

				addToCartButton
				        .setText(addLabel + " (" + session.getCurrencySymbol() + twoDecimalFormat.format(menuProduct.calculateMenuProductTotal()) + ")");

				// true makes updateOptionText read the selected-details list that the secondary
				// screen fills. The button rewritten is the one at currentButtonPosition set
				// before the screen opened.
				updateOptionText(true);
				loadingProgress.setVisibility(View.GONE);

			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Even a cancel returns the session, so the caller still gets the session object in the
	 * result.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("extra_session", session);
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	/**
	 * Saves everything onCreate restores. Dialog 60 is removed so it is not restored with the
	 * screen. The save time is stored as the calendar, so on recreation checkSessionTimeout
	 * measures only the time spent away.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		removeDialog(60);

		Calendar cal = Calendar.getInstance();
		outState.putSerializable("calendar_timeout", cal);
		this.calendar = cal;

		outState.putSerializable("extra_session", this.session);
		outState.putSerializable("extra_restaurant", this.restaurant);
		outState.putSerializable("extra_menu_product", this.menuProduct);
		outState.putSerializable("current_option_name", this.currentOptionId);
		outState.putSerializable("currentButtonPosition", currentButtonPosition);
		outState.putInt("restaurant_position", restaurantPosition);
		outState.putString("restaurant_arrival", restaurantArrival);
		outState.putBoolean("featured_product", featuredProduct);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Sends the contact message for contactProduct and this restaurant. With an expired token it
	 * first re-initialises, and onTrackingFinished calls this again. contactSent is set only once
	 * the task starts, so that retry is not blocked.
	 */
	private void sendContactMessage() {
		if (!contactSent) {
			lastTaskName = "mTaskContactMessage";

			if (AppPreferences.isTokenExpired(getApplicationContext())) {
				initApplicationWithDialog(DialogType.NONE);
			} else {
				contactSent = true;
				contactMessageTask = new ContactMessageTask(this, DialogType.NORMAL);
				contactMessageTask.setCallback(contactCallback);
				contactMessageTask.execute("product", this.contactProduct, this.restaurant);
			}
		}
	}

	/**
	 * Replays the request that was waiting on initialisation, chosen by lastTaskName. Both
	 * option-loading names restart startTracking, and the contact name resends the message.
	 */
	@Override
	public void onTrackingFinished() {
		if (lastTaskName.equals("mTaskPizzaPizzaProduct")) {
			startTracking();
		} else if (lastTaskName.equals("mTaskGetProductOptions")) {
			startTracking();
		} else if (lastTaskName.equals("mTaskContactMessage")) {
			sendContactMessage();
		}
	}
}

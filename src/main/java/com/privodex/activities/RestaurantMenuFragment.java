/*
 * Shows a restaurant's menu as a sectioned, searchable list, topped by a header with opening
 * status, discount and minimum-delivery notices, a stamp card, a banner image and a pager of
 * featured products. Loading runs as a chain of service tasks. An optional user-discount lookup
 * feeds loadMenu, which for restaurants whose name contains a fixed marker first fetches
 * promotions, then the menu, and afterwards re-syncs the cart and applies promotions. Every
 * successful load must call buildMenuItems, then createAdapter, then buildHeader, because the
 * header step attaches the adapter. Restaurant and session live in the host
 * RestaurantDetailActivity, while the featured section, the reload and retry flags and the toast
 * timers are static and shared.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privodex.model.MenuProduct;
import com.privodex.model.MenuProductOption;
import com.privodex.model.MenuProductOptionDetail;
import com.privodex.model.MenuSection;
import com.privodex.model.PizzaPizzaPromotion;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.banner.BannerProduct;
import com.privodex.model.banner.MenuBanner;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.core.WebClient;
import com.privodex.services.pizzapizzamanager.PizzaPizzaMenuResult;
import com.privodex.services.pizzapizzamanager.PizzaPizzaMenuTask;
import com.privodex.services.pizzapizzamanager.PizzaPizzaPromotionResult;
import com.privodex.services.pizzapizzamanager.PizzaPizzaPromotionTask;
import com.privodex.services.restaurantmanager.GetMenuByRestaurantIDResult;
import com.privodex.services.restaurantmanager.GetMenuByRestaurantIDTask;
import com.privodex.services.restaurantmanager.GetRestaurantUserDiscountResult;
import com.privodex.services.restaurantmanager.GetRestaurantUserDiscountTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.MathUtils;
import com.privodex.utils.TimeMessageBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.EventTracker;
import unnamed.FabricLogger;
import unnamed.GtmEventTracker;
import unnamed.IndexListeners;
import unnamed.ListItem;
import unnamed.MenuProductItem;
import unnamed.PromotionCalculator;
import unnamed.ResolveInfoAdapter;
import unnamed.SectionItem;
import unnamed.ShopMenuAdapter;

public class RestaurantMenuFragment extends ListFragment implements IndexListeners.IndexListener {

	/**
	 * Static so that the static setMenuItemsVisible can toggle them without an instance; both
	 * point at the items of the most recently inflated options menu.
	 */
	static MenuItem searchMenuItem;
	/**
	 * Holds the menu_share item found in onCreateOptionsMenu, not a clear action; it is shown only
	 * on tablets.
	 */
	static MenuItem clearMenuItem;
	/**
	 * Read from a boolean resource in onCreateView; static because setMenuItemsVisible, which is
	 * static, also checks it.
	 */
	static boolean isTablet = false;

	ViewGroup listContainer;
	/**
	 * Kept in a field so the share dialog's click listener, which runs later, can send the text
	 * built in shareMenu.
	 */
	String shareText;
	/**
	 * Stays at its previous value when the restaurant has no link, and is also passed to the share
	 * tracking event.
	 */
	String shareLink;
	RelativeLayout emptyLayout;
	TextView emptyText;
	RelativeLayout bannerLayout;
	ProgressBar bannerProgress;
	ImageView bannerImage;
	/**
	 * Created by buildMenuItems only when the service returns a banner URL; a product id of 0
	 * leaves the banner image without a click action.
	 */
	MenuBanner menuBanner;
	AutoCompleteTextView searchField;
	View searchActionView;
	Restaurant restaurant;
	/**
	 * Flat list holding a SectionItem for each section, followed by that section's
	 * MenuProductItems and closed by a "final" SectionItem. It is null until the first load, and
	 * onActivityCreated uses that to tell a first load from a recreated view.
	 */
	ArrayList<ListItem> menuItems;
	/**
	 * Every product of every section in list order; list rows, the banner and featured ids are
	 * mapped back to full MenuProduct objects through it.
	 */
	ArrayList<MenuProduct> menuProducts;
	/**
	 * Keeps the last loaded sections so that buildMenuItems(null, ...) can rebuild the rows
	 * without a new service call.
	 */
	ArrayList<MenuSection> menuSections;
	/**
	 * When set it sits at list position 0, so openProduct subtracts one from row positions;
	 * buildHeader removes it before inflating a new one.
	 */
	View headerView;
	ShopMenuAdapter menuAdapter;
	/**
	 * The four task fields are kept so that onDestroyView can dismiss their dialogs and cancel
	 * them.
	 */
	GetMenuByRestaurantIDTask menuTask;
	GetRestaurantUserDiscountTask discountTask;
	PizzaPizzaMenuTask pizzaMenuTask;
	PizzaPizzaPromotionTask pizzaPromotionTask;
	/**
	 * Last query passed to filterMenu; the no-results text quotes it.
	 */
	String searchQuery = "";
	View rootView;
	ProgressBar loadingProgress;
	Dialog retryDialog;
	Dialog orderDialog;
	/**
	 * Static flag checked in onResume. When it is set, rows and header are rebuilt once from the
	 * cached sections and the flag is cleared.
	 */
	static boolean needsReload = false;
	/**
	 * Holds the header's featured_pager view, which pages through featured products.
	 */
	private ViewPager stampsPager;
	/**
	 * Static so that page fragments' image callbacks can refresh it; onDestroyView sets it to null
	 * along with the view.
	 */
	static private PagerAdapter productPagerAdapter;
	/**
	 * Set by buildHeader once a logged-in user has at least the needed stamps. It selects which
	 * activity dialog the card opens and how the reward slot is drawn.
	 */
	boolean stampsComplete = false;
	/**
	 * Static and shared with the static ProductPageFragment. Each buildMenuItems call rebuilds it
	 * from the products that have custom photos, and it stays null when there are none.
	 */
	private static MenuSection featuredSection;
	/**
	 * Restaurant id of the last loadMenu or loadUserDiscount call; retryPendingLoads reuses it
	 * after the app re-initializes.
	 */
	Long pendingRestaurantId;
	/**
	 * Mirrors the value passed to setMenuVisibility. It gates screen tracking in onStart and the
	 * error dialogs of all service callbacks.
	 */
	boolean isVisibleToUser = false;
	/**
	 * Static retry flags set when a call is deferred for re-initialization or a token refresh;
	 * retryPendingLoads clears whichever one it runs, preferring the menu.
	 */
	static boolean retryMenuPending = false;
	static boolean retryDiscountPending = false;

	/**
	 * Starts true; buildMenuItems sets it false when the restaurant has a discount and some
	 * product does not apply it, and nothing in this class sets it back. When false, the header
	 * shows the discount note.
	 */
	boolean showFullPrice = true;
	/**
	 * Prevents two product screens opening from rapid taps. It is set on a click and cleared by
	 * onActivityResult, by the closed-restaurant dialog path, or by an exception in openProduct.
	 */
	boolean clickBusy = false;
	/**
	 * Lead time before the end of the promotion window at which the ending-soon toast is posted.
	 */
	static long toastDelayMillis = 300000; //5 min
	/**
	 * True from scheduling until the first run of showWaitToast, and decides which of the two
	 * messages that run shows.
	 */
	static boolean toastWaitPending = false;
	/**
	 * Set to true by enableToastRunnable when the window's end time is reached.
	 */
	static boolean toastEnabled = false;
	/**
	 * Handlers built with no arguments bind to the looper of the thread that loads this class, so
	 * both runnables are posted to that thread.
	 */
	static Handler delayHandler = new Handler();
	/**
	 * Runs at the warning time; exceptions are printed so that a toast failure never leaves the
	 * handler.
	 */
	static Runnable delayToastRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				showWaitToast();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	static Handler enableHandler = new Handler();
	/**
	 * Runs at the window's end time, delay2 in scheduleToasts.
	 */
	static Runnable enableToastRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				toastEnabled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Stored so that onStart and the failure callbacks only act for the tab the user can see.
		isVisibleToUser = menuVisible;
		//Reset the search filter when the fragment stops being visible (happens when user changes tab)
		if (!menuVisible) {
			try {
				// An empty query restores every row; filterMenu ignores the call while no items
				// are loaded.
				filterMenu("");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onIndexSelected(int index) {
		// An index of 0 is treated as no matches: the list is hidden and the empty layout is
		// shown. For a search for xyz, the text reads the prefix string, then xyz in quotes, then
		// the suffix string.
		if (index != 0) {
			getListView().setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
		else {
			getListView().setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoMedium);
			emptyText.setText(getString(R.string.search_no_results_prefix) + " \"" + searchQuery + "\" " + getString(R.string.search_no_results_suffix));
		}
	}

	/**
	 * Only inflates the layout and caches the empty-state views; list setup waits for
	 * onActivityCreated, when getListView can be used. setHasOptionsMenu makes the framework call
	 * onCreateOptionsMenu.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listContainer = container;
		rootView = inflater.inflate(R.layout.fragment_menu, container, false);
		emptyLayout = (RelativeLayout)rootView.findViewById(R.id.empty_layout);
		emptyText = (TextView)rootView.findViewById(R.id.empty_text);

		isTablet = getResources().getBoolean(R.bool.is_tablet);

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Tracks the screen only when a city code other than "No" is stored, the app is not in
			// debug mode and this is the visible tab.
			if(!AppPreferences.getCityCode(getActivity()).equals("No") && !AppPreferences.isDebug(getActivity()) && isVisibleToUser) {
				AnalyticsTracker.getInstance().trackScreen(getActivity().getApplication(), getActivity(), ((RestaurantDetailActivity)getActivity()).session, "FragmentMenu");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			FabricLogger.logSessionState(AppPreferences.isDebug(getActivity()), "FragmentMenu", ((RestaurantDetailActivity)getActivity()).getSession(), ((RestaurantDetailActivity)getActivity()).getRestaurant(), AppPreferences.getCoordinates(getActivity()), getContext());
			// Passing nulls makes buildMenuItems reuse menuSections and clear the adapter, so this
			// path needs a menu loaded earlier and an existing adapter; any exception is printed.
			if (needsReload) {
				needsReload = false;
				buildMenuItems(null, null, null);
				this.menuAdapter.notifyDataSetChanged();
				buildHeader();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// Dismissing and cancelling all four tasks keeps their callbacks from touching a destroyed
		// view. The list adapter and the static pager adapter are dropped together with the view.
		super.onDestroyView();
		if (menuTask != null) {
			menuTask.cancelDialog();
			menuTask.cancel(true);
		}
		if (discountTask != null) {
			discountTask.cancelDialog();
			discountTask.cancel(true);
		}
		if (pizzaMenuTask != null) {
			pizzaMenuTask.cancelDialog();
			pizzaMenuTask.cancel(true);
		}
		if (pizzaPromotionTask != null) {
			pizzaPromotionTask.cancelDialog();
			pizzaPromotionTask.cancel(true);
		}
		this.setListAdapter(null);
		productPagerAdapter = null;
	}

	/**
	 * Configures the list and pushes any saved session and restaurant back into the activity. It
	 * then either starts the load chain, when no items exist yet, or reattaches the cached items.
	 */
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());

		loadingProgress = (ProgressBar)rootView.findViewById(R.id.menu_progress);
		// The spinner stays visible until buildHeader hides it at the end of a load.
		loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_tint), PorterDuff.Mode.SRC_IN);

		getListView().setStackFromBottom(false);
		// Over-scroll mode exists only from API 9, hence the version check.
		if (Build.VERSION.SDK_INT > 8)
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		getListView().setVerticalFadingEdgeEnabled(false);
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			((RestaurantDetailActivity)getActivity()).setSession((Session)savedInstanceState.getSerializable("extra_session"));
			((RestaurantDetailActivity)getActivity()).setRestaurant((Restaurant)savedInstanceState.getSerializable("extra_restaurant"));
		}
		else
			restaurant = ((RestaurantDetailActivity) getActivity()).getRestaurant();

		// The restaurant is re-read from the activity after either branch, so the field always
		// ends up with the activity's instance, including a restored one.
		restaurant = ((RestaurantDetailActivity) getActivity()).getRestaurant();
		// A nonzero minimum from coordinate validation replaces the restaurant's minimum delivery
		// amount, and buildHeader then shows that value.
		if (Session.newMinimumFromValidateCoordinates != 0)
			restaurant.setMinDeliveryAmount(Session.newMinimumFromValidateCoordinates);
		// First load. If the restaurant offers a first-order discount and the session has a user
		// hash, the user's discount is fetched first and loadMenu follows from its callback. A
		// guest at such a restaurant has the restaurant discount set to 0 before the menu loads.
		if (menuItems == null) {
			//Comprobar si hay descuento del restaurant vs del usuario
			if (((RestaurantDetailActivity)getActivity()).getRestaurant().getFirstOrderDiscount() > 0 && ((RestaurantDetailActivity) getActivity()).getSession().getUserHash() != null)
				loadUserDiscount(((RestaurantDetailActivity)getActivity()).getRestaurant().getId());
			else {
				if (((RestaurantDetailActivity)getActivity()).getRestaurant().getFirstOrderDiscount() > 0) {
					((RestaurantDetailActivity)getActivity()).getRestaurant().setDiscount(0);
					restaurant = ((RestaurantDetailActivity)getActivity()).getRestaurant();
				}
				loadMenu(restaurant.getId());
			}
		}
		else {
			// View recreated while items survived. An adapter is built the same way as in
			// createAdapter if none exists, and the header is redrawn in both cases.
			if (menuAdapter == null) {
				String countryCode;
				// The country code comes from the session unless the menu was opened by deep link,
				// in which case the activity's own field is used.
				if(!((RestaurantDetailActivity) getActivity()).menuDeeplinking)
					countryCode = ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode();
				else
					countryCode = ((RestaurantDetailActivity) getActivity()).countryCode;

				menuAdapter = new ShopMenuAdapter(getActivity(), countryCode, menuItems, ((RestaurantDetailActivity)getActivity()).getSession().getCurrencySymbol(),
						this, ((RestaurantDetailActivity)getActivity()).robotoLight, ((RestaurantDetailActivity)getActivity()).robotoRegular, ((RestaurantDetailActivity)getActivity()).robotoMedium);
				buildHeader();
			}
			else
				buildHeader();
		}
	}

	/**
	 * Rebuilds the list header and attaches the adapter. It needs restaurant, menuAdapter and
	 * menuItems to be set, so it runs after createAdapter. The old header is removed first so that
	 * repeated calls do not stack headers.
	 */
	public void buildHeader() {
		AnalyticsTracker.getInstance().trackViewMenu(getActivity());
		if (headerView != null)
			getListView().removeHeaderView(headerView);
		// A header is inflated only when something will fill it: status 2 or above, a discount, a
		// minimum delivery, a stamp card, a banner image, or featured products with the resource
		// flag on.
		if ((restaurant.getOpened() == 2 || restaurant.isDiscountEnabled() || restaurant.getOpened() > 2 || restaurant.isMinDeliveryEnabled() || restaurant.getStamps() != null ||
				(menuBanner != null && menuBanner.getImage() != null && !menuBanner.getImage().equals(""))
				|| (featuredSection != null && getResources().getBoolean(R.bool.featured_products_enabled)))) {
			headerView = getActivity().getLayoutInflater().inflate(R.layout.menu_header, getListView(), false);
			RelativeLayout openedLayout = (RelativeLayout)headerView.findViewById(R.id.opened_layout);
			TextView openedText = (TextView)headerView.findViewById(R.id.opened_text);
			openedText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoMedium);
			RelativeLayout discountLayout = (RelativeLayout)headerView.findViewById(R.id.discount_layout);
			TextView discountText = (TextView)headerView.findViewById(R.id.discount_text);
			discountText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoMedium);
			TextView discountText3 = (TextView)headerView.findViewById(R.id.discount_note_text);
			discountText3.setTypeface(((RestaurantDetailActivity)getActivity()).robotoLight);
			RelativeLayout minDeliveryLayout = (RelativeLayout)headerView.findViewById(R.id.min_delivery_layout);
			TextView minDeliveryText1 = (TextView)headerView.findViewById(R.id.min_delivery_title);
			minDeliveryText1.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
			TextView minDeliveryText2 = (TextView)headerView.findViewById(R.id.min_delivery_amount);
			minDeliveryText2.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);

			RelativeLayout featuredLayout = (RelativeLayout)headerView.findViewById(R.id.featured_layout);
			TextView featuredTitle = (TextView)headerView.findViewById(R.id.featured_title);

			//Featured products
			stampsPager = (ViewPager)headerView.findViewById(R.id.featured_pager);
			// The stamp card needs stamp data on the restaurant and stamps enabled in the session.
			if (restaurant.getStamps() != null && ((RestaurantDetailActivity)getActivity()).session.stampsEnabled()) {
				// In the ABANDONED state only a logged-in user with an average above 0 gets the
				// spend offer. The free-order name, average and previous amount are copied into
				// the session for later dialogs.
				if (restaurant.getStamps().getState().equals("ABANDONED") && ((RestaurantDetailActivity)getActivity()).session.getUserHash() != null && !((RestaurantDetailActivity)getActivity()).session.getUserHash().equals("")) {
					//abandoned stamps, only need to add the option to spend
					if (restaurant.getStamps().getAverage() > 0) {
						((RestaurantDetailActivity)getActivity()).session.setFreeOrderRestoName(restaurant.getName());
						((RestaurantDetailActivity)getActivity()).session.setFreeOrderAverage(restaurant.getStamps().getAverage());
						((RestaurantDetailActivity)getActivity()).session.setFreeOrderPreviousOrderAmount(restaurant.getStamps().getHas());
						RelativeLayout abandonedLayout = (RelativeLayout)headerView.findViewById(R.id.abandoned_stamps_layout);
						TextView abandonedTitle = (TextView)headerView.findViewById(R.id.abandoned_stamps_title);
						TextView abandonedSpend = (TextView)headerView.findViewById(R.id.abandoned_stamps_spend);
						abandonedTitle.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
						abandonedSpend.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
						// The argument is the currency symbol followed directly by the average.
						abandonedSpend.setText(getString(R.string.stamps_abandoned_spend, ((RestaurantDetailActivity)getActivity()).getSession().getCurrencySymbol() + restaurant.getStamps().getAverage()));
						abandonedLayout.setVisibility(View.VISIBLE);
					}
				} else if (!restaurant.getStamps().getState().equals("ABANDONED")) {
					LinearLayout stampsLayout = (LinearLayout) headerView.findViewById(R.id.stamps_layout);
					// Dialogs 108 and 109 are created by the activity; the tap reads
					// stampsComplete at click time, not at build time.
					stampsLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (stampsComplete)
								getActivity().showDialog(109);
							else
								getActivity().showDialog(108);
						}
					});
					stampsLayout.setVisibility(View.VISIBLE);

					LinearLayout stampsCompleteLayout = (LinearLayout) headerView.findViewById(R.id.stamps_complete_layout);
					TextView spendTextView = (TextView) headerView.findViewById(R.id.stamps_spend_text);
					spendTextView.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
					// Three extra positions are reserved beyond the needed stamps; the traced
					// layout below shows where they go.
					int numberLimit = restaurant.getStamps().getNeeded() + 3;
					int numberCount = 0;

					((RestaurantDetailActivity)getActivity()).session.setFreeOrderRestoName(restaurant.getName());
					((RestaurantDetailActivity)getActivity()).session.setFreeOrderAverage(restaurant.getStamps().getAverage());
					((RestaurantDetailActivity)getActivity()).session.setFreeOrderPreviousOrderAmount(restaurant.getStamps().getHas());

					// The card counts as complete only when has reaches needed and a user hash is
					// present; it is then recoloured and the complete banner is shown.
					if (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded() && ((RestaurantDetailActivity) getActivity()).session.getUserHash() != null && !((RestaurantDetailActivity) getActivity()).session.getUserHash().equals("")) {
						//Congratulations, complete stamp card
						stampsComplete = true;
						stampsLayout.setBackgroundColor(getResources().getColor(R.color.stamps_complete_background));
						stampsCompleteLayout.setVisibility(View.VISIBLE);
					}
					// Each stamp slot gets a layout weight of 16/100 passed through
					// MathUtils.round with 2, so six stamps weigh 0.96 together.
					float bannerWeight = MathUtils.round((float)16/100, 2);
					//Stamps are laid out in rows of six; the last row also holds the reward
					int rows;
					// rows is numberLimit divided by 6, rounded up. For needed 9, numberLimit is
					// 12, so there are 2 rows: row 0 holds stamps 1 to 6; the last row holds
					// stamps 7 to 9, the reward image, the reward slot, and one unused slot.
					if (numberLimit % 6 == 0)
						rows = numberLimit / 6;
					else
						rows = numberLimit / 6 + 1;
					int row = 0;
					int rowPosition = 0;
					while (row < rows) {
						// On the last row, slots fill with the remaining stamps, then one reward
						// image, then one reward slot; any slots after that stay empty.
						boolean lastRow = row == rows - 1;
						LinearLayout stampsContainer = new LinearLayout(getActivity());
						stampsContainer.setGravity(Gravity.CENTER);
						LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						if (!lastRow)
							containerParams.setMargins(0, 0, 0, (int)(10 * ((RestaurantDetailActivity)getActivity()).displayMetrics.density));
						stampsContainer.setLayoutParams(containerParams);
						boolean identifier = false;
						boolean reward = false;
						for (int slot = 0; slot < 6; slot++) {
							if (lastRow) {
								// diff is the distance of numberLimit % 6 from 3. With numberLimit
								// 12 it is 3, so the reward slot weight is |0.96 - (3 × 0.16 +
								// 0.08)| = 0.40, and the last row totals 0.96.
								int diff = Math.abs((numberLimit % 6) - 3);
								if (numberCount < restaurant.getStamps().getNeeded()) {
									numberCount++;
									addStampSlot(stampsContainer, numberCount, bannerWeight);
								} else if (!reward) {
									// The reward image weighs 0.08 and shows the complete drawable
									// once stampsComplete is set.
									reward = true;
									LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)0.08);
									ImageView rewardImage = new ImageView(getActivity());
									if (stampsComplete)
										rewardImage.setImageResource(R.drawable.stamps_reward_complete);
									else
										rewardImage.setImageResource(R.drawable.stamps_reward);
									rewardImage.setLayoutParams(rewardParams);
									stampsContainer.addView(rewardImage);
								} else if (!identifier) {
									identifier = true;
									float rewardWeight = Float.parseFloat("" + (double) Math.abs(0.96f - (diff * bannerWeight + 0.08f)));
									addRewardSlot(stampsContainer, rewardWeight, stampsComplete, spendTextView);
								}
							} else if (numberCount < restaurant.getStamps().getNeeded()) {
								numberCount++;
								addStampSlot(stampsContainer, numberCount, bannerWeight);
							}
						}
						// rowPosition always equals row, so rows are appended in order below
						// anything already in the layout.
						stampsLayout.addView(stampsContainer, rowPosition);
						row++;
						rowPosition++;
					}
				}
			}

			// A status above 2 shows the closed message with the restaurant name; status 2 shows a
			// message built from the next opening time.
			if (restaurant.getOpened() > 2) {
				openedLayout.setVisibility(View.VISIBLE);
				openedText.setText(getActivity().getResources().getString(R.string.restaurant_closed, restaurant.getName()));
			} else if (restaurant.getOpened() == 2) {
				openedLayout.setBackgroundResource(R.color.header_notice_background);
				openedLayout.setVisibility(View.VISIBLE);
				// Only the part after "T" is used and split on ":". A value whose time part is
				// "18:30:00" gives {"18", "30", "00"} to TimeMessageBuilder.
				String nextHourString = restaurant.getNextHour().split("T")[1];
				String[] nextHourParts = nextHourString.split(":");
				openedText.setText(TimeMessageBuilder.buildTimeMessage(getActivity(), restaurant.isAcceptsPreOrder(), restaurant.getName(), nextHourParts));
			} else {
				// Discount and minimum delivery are shown only for status below 2. A first-order
				// discount takes the text over the restaurant discount, and the note line appears
				// only when showFullPrice is false.
				if (restaurant.isDiscountEnabled() || ((RestaurantDetailActivity)getActivity()).getRestaurant().getFirstOrderDiscount() > 0) {
					discountLayout.setVisibility(View.VISIBLE);
					if (((RestaurantDetailActivity)getActivity()).getRestaurant().getFirstOrderDiscount() > 0)
						discountText.setText(getString(R.string.first_order_discount, restaurant.getFirstOrderDiscount() + "%"));
					else {
						discountText.setText(getString(R.string.restaurant_discount, restaurant.getDiscount() + "%"));
						if (showFullPrice)
							discountText3.setVisibility(View.GONE);
						else
							discountText3.setVisibility(View.VISIBLE);
					}
					if (restaurant.isMinDeliveryEnabled()) {
						minDeliveryLayout.setVisibility(View.VISIBLE);
						// The minimum amount is printed with the activity's padded decimal format
						// after the currency symbol.
						minDeliveryText2.setText(" " + getString(R.string.min_delivery) + " " + ((RestaurantDetailActivity) getActivity()).getSession().getCurrencySymbol() + ((RestaurantDetailActivity) getActivity()).paddedDecimalFormat.format(restaurant.getMinDeliveryAmount()));
					}
				}
				else if (restaurant.isMinDeliveryEnabled()) {
					minDeliveryLayout.setVisibility(View.VISIBLE);
					minDeliveryText2.setText(" " + getString(R.string.min_delivery) + " " + ((RestaurantDetailActivity) getActivity()).getSession().getCurrencySymbol() + ((RestaurantDetailActivity) getActivity()).paddedDecimalFormat.format(restaurant.getMinDeliveryAmount()));
				} else {
					// With nothing to announce, all three notice layouts are hidden.
					openedLayout.setVisibility(View.GONE);
					discountLayout.setVisibility(View.GONE);
					minDeliveryLayout.setVisibility(View.GONE);
				}
			}

			//Banner image at top of menu
			if (menuBanner != null && menuBanner.getImage() != null && !menuBanner.getImage().equals("")) {
				bannerLayout = (RelativeLayout)headerView.findViewById(R.id.banner_layout);
				bannerProgress = (ProgressBar)headerView.findViewById(R.id.banner_progress);
				bannerProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_tint), PorterDuff.Mode.SRC_IN);
				bannerImage = (ImageView)headerView.findViewById(R.id.banner_image);
				// Only a banner tied to a product, with a nonzero id, responds to taps.
				if (menuBanner.getProductId() != 0) {
					bannerImage.setClickable(true);
					bannerImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBannerClick(v);
						}
					});
				}
				else
					bannerImage.setClickable(false);
				String url = menuBanner.getImage();
				bannerLayout.setVisibility(View.VISIBLE);
				bannerProgress.setVisibility(View.VISIBLE);

				// The load is asynchronous. On success the image becomes visible and the spinner
				// hides; on error the callback does nothing.
				com.squareup.picasso.Picasso.with(getContext()).load(url).into(bannerImage, new Callback() {
					@Override
					public void onSuccess() {
						bannerImage.setVisibility(View.VISIBLE);
						bannerProgress.setVisibility(View.GONE);
					}
					@Override
					public void onError() {

					}
				});
			}

			//Featured Products
			if (getResources().getBoolean(R.bool.featured_products_enabled) && featuredSection != null && featuredSection.getProducts() != null && featuredSection.getProducts().size() > 0) {
				featuredLayout.setVisibility(View.VISIBLE);
				featuredTitle.setTypeface(((RestaurantDetailActivity) getActivity()).robotoMedium);
				stampsPager.setVisibility(View.VISIBLE);

				// Pages are managed by the activity's fragment manager field; the colours and
				// currency symbol are fixed when the adapter is created.
				productPagerAdapter = new ProductPagerAdapter(((RestaurantDetailActivity) getActivity()).fragmentManager, ((RestaurantDetailActivity) getActivity()).getSession().getCurrencySymbol());
				stampsPager.setAdapter(productPagerAdapter);
				stampsPager.setClipToPadding(false);
				// setPageMargin takes pixels, so pages are separated by 10 px whatever the
				// density.
				stampsPager.setPageMargin(10);
			} else {
				featuredLayout.setVisibility(View.GONE);
				stampsPager.setVisibility(View.GONE);
			}
		}
		if (headerView != null)
			getListView().addHeaderView(headerView);
		// Setting the adapter after addHeaderView matters on older platforms, where a ListView
		// does not accept headers once an adapter is set.
		menuAdapter.updateItems(menuItems);
		this.setListAdapter(menuAdapter);
		loadingProgress.setVisibility(View.GONE);
		// Search expansion in onCreateOptionsMenu is refused until this becomes true.
		menuLoaded = true;
	}

	/**
	 * Opens the product linked to the banner, using the same closed-restaurant rule and the same
	 * clickBusy guard as openProduct.
	 */
	public void onBannerClick(View v) {
		if (!clickBusy) {
			clickBusy = true;
			// Status 2 without pre-orders, or any status above 2, means orders are not accepted,
			// so a dialog is shown and clickBusy is released at once.
			if ((((RestaurantDetailActivity)getActivity()).restaurant.getOpened() >= 2 && !((RestaurantDetailActivity)getActivity()).restaurant.isAcceptsPreOrder()) || ((RestaurantDetailActivity) getActivity()).restaurant.getOpened() > 2) {
				clickBusy = false;
				orderDialog = new Dialog(getActivity());
				orderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				orderDialog.setCanceledOnTouchOutside(true);
				orderDialog.setContentView(R.layout.dialog_closed_restaurant);

				TextView orderDialogInfoTextView = (TextView) orderDialog.findViewById(R.id.dialog_info_text);
				orderDialogInfoTextView.setText(getString(R.string.restaurant_not_accepting_orders));

				RelativeLayout orderDialogBackButton = (RelativeLayout) orderDialog.findViewById(R.id.dialog_back_button);
				orderDialogBackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						orderDialog.dismiss();
					}
				});
				orderDialog.show();
			}
			else {
				try {
					MenuProduct menuProduct = null;
					// Scans every product without breaking, so the last id match wins; menuProduct
					// stays null if the banner id matches nothing.
					for (MenuProduct product : menuProducts) {
						if (product.getId() == menuBanner.getProductId())
							menuProduct = product;
					}

					if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext())) {
						AppboyTracker.getInstance();
						AppboyTracker.logProductViewed(getActivity(), menuProduct);
					}

					GtmEventTracker.getInstance().trackProductClicked(getActivity(), ((RestaurantDetailActivity) getActivity()).session, menuProduct, false);
					Intent i = new Intent(getActivity(), ProductDetailActivity.class);
					i.putExtra("extra_restaurant", restaurant);
					i.putExtra("extra_menu_product", menuProduct);
					i.putExtra("extra_session", ((RestaurantDetailActivity) getActivity()).getSession());
					// Request code 9 is what onActivityResult checks for the success animation.
					startActivityForResult(i, 9);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds one stamp of the given weight. A logged-in user sees numbers up to has as filled stamps
	 * and higher numbers as empty numbered ones; with has 3, stamps 1 to 3 are filled and 4
	 * onwards show their number. Guests see every stamp numbered.
	 */
	public void addStampSlot(LinearLayout layout, int number, float weight) {
		RelativeLayout stampSlot = new RelativeLayout(getActivity());
		stampSlot.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
		RelativeLayout.LayoutParams stampP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		stampP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		ImageView stamp = new ImageView(getActivity());
		if (((RestaurantDetailActivity)getActivity()).session.getUserHash() != null && !((RestaurantDetailActivity)getActivity()).session.getUserHash().equals("")) {
			if (number > ((RestaurantDetailActivity)getActivity()).restaurant.getStamps().getHas())
				setStampNumber(stamp, stampSlot, number);
			else
				stamp.setBackgroundResource(R.drawable.stamp_filled);
		} else {
			setStampNumber(stamp, stampSlot, number);
		}
		stamp.setLayoutParams(stampP);
		stampSlot.addView(stamp);
		layout.addView(stampSlot);
	}

	/**
	 * Gives the stamp the empty background and lays its number as centered text over it in the
	 * same slot.
	 */
	private void setStampNumber(ImageView stamp, RelativeLayout stampSlot, int number) {
		stamp.setBackgroundResource(R.drawable.stamp_empty);
		RelativeLayout.LayoutParams textP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		TextView numberText = new TextView(getActivity());
		numberText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
		numberText.setTextColor(getResources().getColor(R.color.stamp_text));
		numberText.setGravity(Gravity.CENTER);
		numberText.setText(number+"");
		numberText.setLayoutParams(textP);
		stampSlot.addView(numberText);
	}

	/**
	 * Builds the reward slot: a present icon and reward label inside a box offset 10 dp from the
	 * left. When the card is complete it uses the complete background and colour, hides the icon,
	 * and fills spendText with the formatted average.
	 */
	public void addRewardSlot(LinearLayout layout, float weight, boolean stampsComplete, TextView spendText) {
		RelativeLayout presentSlot = new RelativeLayout(getActivity());
		presentSlot.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
		RelativeLayout stamp = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams stampP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		stampP.setMargins((int)(10 * ((RestaurantDetailActivity)getActivity()).displayMetrics.density), 0, 0, 0);
		stamp.setLayoutParams(stampP);
		RelativeLayout.LayoutParams presentP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		presentP.addRule(RelativeLayout.ALIGN_LEFT, -1);
		ImageView present = new ImageView(getActivity());
		present.setImageResource(R.drawable.stamps_present);
		present.setScaleType(ImageView.ScaleType.FIT_START);
		present.setLayoutParams(presentP);
		RelativeLayout.LayoutParams textP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		TextView rewardText = new TextView(getActivity());
		rewardText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
		rewardText.setTextColor(getResources().getColor(R.color.stamp_text));
		rewardText.setGravity(Gravity.CENTER);
		if (stampsComplete) {
			stamp.setBackgroundResource(R.drawable.stamps_reward_complete_background);
			rewardText.setTextColor(getResources().getColor(R.color.stamp_text_complete));
			present.setVisibility(View.INVISIBLE);
		}
		rewardText.setText(((RestaurantDetailActivity)getActivity()).getString(R.string.stamps_reward));
		if (stampsComplete)
			spendText.setText(getString(R.string.stamps_reward_spend, ((RestaurantDetailActivity)getActivity()).getSession().getCurrencySymbol() + ((RestaurantDetailActivity)getActivity()).paddedDecimalFormat.format(restaurant.getStamps().getAverage())));
		rewardText.setLayoutParams(textP);
		stamp.addView(present);
		stamp.addView(rewardText);
		presentSlot.addView(stamp);
		layout.addView(presentSlot);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Ignored while no items are loaded or the query is null. Otherwise it stores the query and
	 * hands the trimmed text to the adapter's filter.
	 */
	public void filterMenu(String query) {
		if (menuItems != null && menuItems.size() != 0 && query != null) {
			searchQuery = query;
			menuAdapter.getFilter().filter(query.toString().trim());
		}
	}

	/**
	 * Needs an adapter; setupSearch calls it before re-filtering when text is deleted.
	 */
	public void clearFilter() {
		menuAdapter.resetItems();
	}

	private void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	/**
	 * The position includes the header row, if one exists; openProduct corrects for it.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		openProduct(position, false, false);
	}

	/**
	 * Three modes. isFeatured finds the activity's featuredProductId, taking its section from the
	 * first matching list row. fromFeatured indexes featuredSection by position. Otherwise
	 * position is a list row. In the last two modes the featured flag is raised when the product
	 * matches featuredProductId.
	 */
	public void openProduct(int position, boolean fromFeatured, boolean isFeatured) {
		if (!clickBusy) {
			clickBusy = true;
			if ((((RestaurantDetailActivity)getActivity()).getRestaurant().getOpened() >= 2 && !((RestaurantDetailActivity)getActivity()).getRestaurant().isAcceptsPreOrder()) || ((RestaurantDetailActivity) getActivity()).getRestaurant().getOpened() > 2) {
				clickBusy = false;
				orderDialog = new Dialog(getActivity());
				orderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				orderDialog.setCanceledOnTouchOutside(true);
				orderDialog.setContentView(R.layout.dialog_closed_restaurant);

				TextView orderDialogInfoTextView = (TextView) orderDialog.findViewById(R.id.dialog_info_text);
				orderDialogInfoTextView.setText(getString(R.string.restaurant_not_accepting_orders));

				RelativeLayout orderDialogBackButton = (RelativeLayout) orderDialog.findViewById(R.id.dialog_back_button);
				orderDialogBackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						orderDialog.dismiss();
					}
				});
				orderDialog.show();
			} else {
				try {
					MenuProduct menuProduct = null;
					if (isFeatured) {
						//Find the section that holds the featured product
						MenuSection selectedSection = null;
						// The section comes from the adapter's rows, since the same product object
						// may carry the featured section from an earlier pager tap.
						for (ListItem item : menuAdapter.getItems()) {
							if (item instanceof MenuProductItem) {
								MenuProductItem menuProductItem = (MenuProductItem)item;
								if (menuProductItem.getProductId().equals(((RestaurantDetailActivity) getActivity()).featuredProductId)) {
									selectedSection = menuProductItem.getSection();
									break;
								}
							}
						}
						for (MenuProduct product : menuProducts) {
							if (product.getId().equals(((RestaurantDetailActivity) getActivity()).featuredProductId)) {
								menuProduct = product;
								menuProduct.setSection(selectedSection);
								break;
							}
						}
					}
					else if (!fromFeatured) {
						MenuProductItem menuProductItem;
						// With a header, list position 3 maps to item 2. The cast expects a
						// product row, so tapping a section row throws; the catch below then frees
						// clickBusy.
						if (headerView == null)
							menuProductItem = (MenuProductItem) menuAdapter.getItems().get(position);
						else
							menuProductItem = (MenuProductItem) menuAdapter.getItems().get(position - 1);
						for (MenuProduct product : menuProducts) {
							if (product.getId().equals(menuProductItem.getProductId())) {
								menuProduct = product;
								menuProduct.setSection(menuProductItem.getSection());
								break;
							}
						}
						if (((RestaurantDetailActivity) getActivity()).featuredProductId != null && ((RestaurantDetailActivity) getActivity()).featuredProductId != -1 && ((RestaurantDetailActivity) getActivity()).featuredProductId.equals(menuProduct.getId()))
							isFeatured = true;
					}
					else {
						// The product object taken from the featured list has its section set to
						// the featured section before the detail screen opens.
						menuProduct = featuredSection.getProducts().get(position);
						menuProduct.setSection(featuredSection);
						if (((RestaurantDetailActivity) getActivity()).featuredProductId != null && ((RestaurantDetailActivity) getActivity()).featuredProductId != -1 && ((RestaurantDetailActivity) getActivity()).featuredProductId.equals(menuProduct.getId()))
							isFeatured = true;
					}

					if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext())) {
						AppboyTracker.getInstance();
						AppboyTracker.logProductViewed(getActivity(), menuProduct);
					}

					GtmEventTracker.getInstance().trackProductClicked(getActivity(), ((RestaurantDetailActivity) getActivity()).session, menuProduct, fromFeatured);

					// The detail screen receives the restaurant, product, session, featured flag
					// and the activity's position and arrival values, and returns through
					// onActivityResult.
					Intent i = new Intent(getActivity(), ProductDetailActivity.class);
					i.putExtra("extra_restaurant", restaurant);
					i.putExtra("extra_menu_product", menuProduct);
					i.putExtra("restaurant_position", ((RestaurantDetailActivity) getActivity()).restaurantPosition);
					i.putExtra("restaurant_arrival", ((RestaurantDetailActivity) getActivity()).restaurantArrival);
					i.putExtra("extra_session", ((RestaurantDetailActivity) getActivity()).getSession());
					i.putExtra("featured_product", isFeatured);
					startActivityForResult(i, 9);
				} catch (Exception e) {
					// Releasing the guard here keeps a failed lookup from blocking every later
					// tap.
					clickBusy = false;
					e.printStackTrace();
				}
			}
		}
	}

	//****************SERVICE CALLS****************//

	public void loadMenu(Long id) {
		// Stored before the expiry check so that a deferred call retries with this id.
		pendingRestaurantId = id;
		// With an expired last call, the load is deferred: the retry flag is set and the activity
		// re-initializes; retryPendingLoads is expected to run afterwards.
		if (AppPreferences.isLastServiceCallExpired(getActivity())) {
			retryMenuPending = true;
			((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
			return;
		}

		// Restaurants whose name contains the fixed marker take the promotions task first, and its
		// callback starts the menu task; all others fetch the menu directly.
		if (((RestaurantDetailActivity)getActivity()).getRestaurant().getName().contains("PizzaPizza ")) {
			pizzaPromotionTask = new PizzaPizzaPromotionTask(getActivity(), JSONClient.DialogType.NONE);
			pizzaPromotionTask.setCallback(pizzaPromotionCallback);
			pizzaPromotionTask.execute(id);
		}
		else {
			menuTask = new GetMenuByRestaurantIDTask(getActivity(), JSONClient.DialogType.NONE);
			menuTask.setCallback(menuCallback);
			menuTask.execute(id);
		}
	}

	/**
	 * Menu callback: builds rows, adapter and header in that order, adjusts the discount for
	 * logged-in users, and may open a deep-linked featured product.
	 */
	private ServiceTaskCallback<GetMenuByRestaurantIDResult> menuCallback = new ServiceTaskCallback<GetMenuByRestaurantIDResult>() {
		@Override
		public void onSuccess(GetMenuByRestaurantIDResult result) {
			handleResult(result);
		}

		public void handleResult(GetMenuByRestaurantIDResult result) {
			try {
				// A non-null result with response code 0 only logs an event; any other result goes
				// down the build path.
				if (result != null && result.responseCode == 0)
					((RestaurantDetailActivity)getActivity()).logEvent("GetRestaurantMenu", "");
				else {
					buildMenuItems(result.getSections(), result.getBannerUrl(), result.getBannerProduct());
					createAdapter();
					// For a logged-in user at a restaurant with a first-order discount, the
					// discount is set before buildHeader so that the header and the next build see
					// it.
					if (((RestaurantDetailActivity)getActivity()).getRestaurant().getFirstOrderDiscount() > 0 && ((RestaurantDetailActivity)getActivity()).getSession().getUserHash() != null) {
						if (((RestaurantDetailActivity)getActivity()).getRestaurant().getUserOrderDiscount() == -1) { // solo se setea los descuentos si no se sabe si tiene el descuento del usuario ya pedido
							((RestaurantDetailActivity) getActivity()).getRestaurant().setDiscount((int) ((RestaurantDetailActivity) getActivity()).getRestaurant().getFirstOrderDiscount());
						}
					}
					buildHeader();
					// A deep-linked featured product, non-null and not -1, is opened directly once
					// the menu exists; the position argument is then ignored.
					if (((RestaurantDetailActivity) getActivity()).featuredProductId != null && ((RestaurantDetailActivity) getActivity()).featuredProductId != -1)
						openProduct(0, false, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFail() {
			// The error dialog appears only on the visible tab; it cannot be cancelled, and its
			// button only dismisses it without retrying.
			if (isVisibleToUser) {
				retryDialog = new Dialog(getActivity());
				retryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				retryDialog.setCancelable(false);
				retryDialog.setContentView(R.layout.dialog_error);

				Button menuConfirm = (Button) retryDialog.findViewById(R.id.dialog_error_button);
				menuConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retryDialog.dismiss();
					}
				});

				retryDialog.show();
			}
		}

		@Override
		public void onRefreshToken() {
			// A token refresh defers the menu through the same retry flag that loadMenu sets on
			// expiry.
			retryMenuPending = true;
			((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
		}
	};


	/**
	 * Stores the promotions in the cart, schedules the ending toasts if the named promotion is
	 * active now, then starts the menu task.
	 */
	private ServiceTaskCallback<PizzaPizzaPromotionResult> pizzaPromotionCallback = new ServiceTaskCallback<PizzaPizzaPromotionResult>() {
		@Override
		public void onSuccess(PizzaPizzaPromotionResult result) {
			handleResult(result);
		}

		public void handleResult(PizzaPizzaPromotionResult result) {
			try {
				if (result != null && result.responseCode == 0)
					((RestaurantDetailActivity)getActivity()).logEvent("PizzaPizzaPromotion", "");
				else {
					((RestaurantDetailActivity)getActivity()).getSession().getCart().setPromotions(result.getPromotions());
					// Every promotion is scanned, so if more than one has that exact name, the
					// last one is used.
					PizzaPizzaPromotion happyHourPromotion = null;
					for (int i=0; i < result.getPromotions().size(); i++) {
						if (result.getPromotions().get(i).getName().equals("Happy Hour"))
							happyHourPromotion = result.getPromotions().get(i);
					}

					if (happyHourPromotion != null) {
					// The schedule is a days token and an hours token separated by a space. The
					// days token is two day names joined by "-", with colons removed. The hours
					// token is HHmm-HHmm, so "1800-2000" gives from 18:00 and to 20:00.
					String[] scheduleDayHours = happyHourPromotion.getSchedule().split(" ");
					String[] days = scheduleDayHours[0].replace(":", "").split("-");
					int fromDay = PromotionCalculator.getInstance().getDayIndex(days[0]);
					int toDay = PromotionCalculator.getInstance().getDayIndex(days[1]);

					String[] hours = scheduleDayHours[1].split("-");
					int toHour = Integer.parseInt(hours[1].substring(0, 2));
					int toMinute = Integer.parseInt(hours[1].substring(2, 4));
					int fromHour = Integer.parseInt(hours[0].substring(0, 2));
					int fromMinute = Integer.parseInt(hours[0].substring(2, 4));

					// Both window ends are placed on today's date with seconds zeroed, so a window
					// that spans midnight never matches.
					Calendar toCalendar = Calendar.getInstance();
					toCalendar.set(Calendar.HOUR_OF_DAY, toHour);
					toCalendar.set(Calendar.MINUTE, toMinute);
					toCalendar.set(Calendar.SECOND, 0);
					Date toTime = toCalendar.getTime();

					Calendar calendarFrom = Calendar.getInstance();
					calendarFrom.set(Calendar.HOUR_OF_DAY, fromHour);
					calendarFrom.set(Calendar.MINUTE, fromMinute);
					calendarFrom.set(Calendar.SECOND, 0);
					Date fromTime = calendarFrom.getTime();

					Calendar nowCalendar = Calendar.getInstance();
					int weekNowDay = nowCalendar.get(Calendar.DAY_OF_WEEK);
					// Calendar numbers Sunday as 1; moving it to 8 makes Monday to Sunday run 2 to
					// 8.
					if (weekNowDay == 1)
						weekNowDay = 8;
					Date now = nowCalendar.getTime();

					// Inside the hours, a day matches a normal range, or a wrapped range when
					// fromDay > toDay. With fromDay 6 and toDay 2, Sunday (8) passes through
					// weekNowDay >= fromDay.
					if (now.getTime() <= toTime.getTime() && now.getTime() >= fromTime.getTime() &&
							((weekNowDay >= fromDay && weekNowDay <= toDay) || (fromDay > toDay && (weekNowDay >= fromDay || weekNowDay <= toDay)))) {
						// With the window ending at 20:00 and now 19:50, the message time is
						// 19:55, so the warning is posted in 5 minutes and the end in 10. At 19:57
						// the warning time has passed, so it is posted at once.
						long messageTime = toTime.getTime() - toastDelayMillis;
						long diffMessage = messageTime - now.getTime();
						long diff = toTime.getTime() - now.getTime();
						if (diffMessage > 0) {
							toastWaitPending = true;
							scheduleToasts(diffMessage, diff);
						} else {
							toastWaitPending = true; //Warning time already reached, show it right away
							scheduleToasts(0, diff);
						}
					}

					}

					// The menu task starts whether or not the named promotion was found or active.
					pizzaMenuTask = new PizzaPizzaMenuTask(getActivity(), JSONClient.DialogType.NONE);
					pizzaMenuTask.setCallback(pizzaMenuCallback);
					pizzaMenuTask.execute(((RestaurantDetailActivity)getActivity()).getRestaurant().getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFail() {
			if (isVisibleToUser) {
				retryDialog = new Dialog(getActivity());
				retryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				retryDialog.setCancelable(false);
				retryDialog.setContentView(R.layout.dialog_error);

				Button menuConfirm = (Button) retryDialog.findViewById(R.id.dialog_error_button);
				menuConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retryDialog.dismiss();
					}
				});

				retryDialog.show();
			}
		}

		@Override
		public void onRefreshToken() {
			retryMenuPending = true;
			((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
		}
	};

	/**
	 * Menu callback for the promotion path: builds the menu without a banner. When the activity
	 * flag is set, it re-syncs cart products with the fresh menu, applies promotions and opens the
	 * cart; otherwise it may open a featured product.
	 */
	private ServiceTaskCallback<PizzaPizzaMenuResult> pizzaMenuCallback = new ServiceTaskCallback<PizzaPizzaMenuResult>() {
		@Override
		public void onSuccess(PizzaPizzaMenuResult result) {
			handleResult(result);
		}

		public void handleResult(PizzaPizzaMenuResult result) {
			try {
				if (result != null && result.responseCode == 0)
					((RestaurantDetailActivity)getActivity()).logEvent("PizzaPizzaMenu", "");
				else {
					// This service gives no banner, so any existing menuBanner is left unchanged.
					buildMenuItems(result.getSections(), null, null);
					createAdapter();
					if (((RestaurantDetailActivity)getActivity()).getRestaurant().getFirstOrderDiscount() > 0 && ((RestaurantDetailActivity)getActivity()).getSession().getUserHash() != null) {
						if (((RestaurantDetailActivity)getActivity()).getRestaurant().getUserOrderDiscount() == -1)  // solo se setea los descuentos si no se sabe si tiene el descuento del usuario ya pedido
							((RestaurantDetailActivity) getActivity()).getRestaurant().setDiscount((int)((RestaurantDetailActivity)getActivity()).getRestaurant().getFirstOrderDiscount());
					}
					buildHeader();
					if (((RestaurantDetailActivity) getActivity()).isPizzaPizza) {
						try {
							Calendar calendar = Calendar.getInstance();
							Date date = calendar.getTime();
							// Formats the current time in the default time zone and keeps HHmm as
							// an integer; 09:05 becomes "0905", which parses to 905.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
							String complete = dateFormat.format(date);
							String time = complete.split("T")[1];
							String hour = time.split(":")[0];
							String minute = time.split(":")[1];
							String hhmm = hour + minute;

							((RestaurantDetailActivity) getActivity()).getSession().getCart().setHour(Integer.parseInt(hhmm));
							((RestaurantDetailActivity) getActivity()).getSession().getCart().setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
						}  catch (Exception e) {
							e.printStackTrace();
						}

						// The loop re-reads the cart size on each pass, so clones appended by the
						// split below are visited too; their count is 1, so they are not split
						// again.
						for (int k=0; k < ((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().size(); k++) {
							for (MenuProduct menuProduct : menuProducts) {
								if (menuProduct.getId().equals(((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getId())) {
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).half_pizza = getString(R.string.half_pizza);
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).personal_pizza = getString(R.string.personal_pizza);
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).personal_half_pizza = getString(R.string.personal_half_pizza);
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).pps_s_ingred_f = getString(R.string.pps_s_ingred_f);
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).pps_s_ingred_1 = getString(R.string.pps_s_ingred_1);
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).pps_s_ingred_2 = getString(R.string.pps_s_ingred_2);
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).no_ingredient = getString(R.string.no_ingredient);
									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).setTags(menuProduct.getTags());;
									// Each cart option is matched to the menu option by id. Name
									// and tags are refreshed, and details are merged so that the
									// cart keeps its selections with fresh names, tags, weights
									// and amounts.
									for (int s=0; s < ((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getOptions().size(); s++) {
										for (MenuProductOption option : menuProduct.getOptions()) {
											if (((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getOptions().get(s).getId().equals(option.getId())) {
												((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getOptions().get(s).setName(option.getName());
												((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getOptions().get(s).setTags(option.getTags());
												option = mergeOption(option, ((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getOptions().get(s));
												((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getOptions().set(s, option);
											}
										}
									}
									// A cart line with count n becomes n entries of count 1,
									// adding n - 1 copies of the product, as Cart does, so that
									// promotions mark each unit on its own.
									if (((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getCount() > 1) {
										int amount = ((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).getCount();
										((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).setCount(1);
										for (int j=0; j < amount-1; j++) // el -1 es para que quede bien la cantidad ya que ya hay un producto original
											((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().add((MenuProduct) ((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).clone());
									}

									((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts().get(k).setSection(menuProduct.getSection());
								}
							}
						}
						// Promotions are evaluated with the pickup flag and the day and HHmm hour
						// stored above, after all units have been split out.
						PromotionCalculator.getInstance().applyPromotions(((RestaurantDetailActivity)getActivity()).restaurant.isPickUp(), ((RestaurantDetailActivity)getActivity()).getSession().getCart().getProducts(), ((RestaurantDetailActivity)getActivity()).getSession().getCart().getPromotions(), ((RestaurantDetailActivity)getActivity()).getSession().getCart().getDayOfWeek(), ((RestaurantDetailActivity)getActivity()).getSession().getCart().getHour());
						((RestaurantDetailActivity)getActivity()).openCart();
					}
					else if (((RestaurantDetailActivity) getActivity()).featuredProductId != null && ((RestaurantDetailActivity) getActivity()).featuredProductId != -1)
						openProduct(0, false, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFail() {
			if (isVisibleToUser) {
				retryDialog = new Dialog(getActivity());
				retryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				retryDialog.setCancelable(false);
				retryDialog.setContentView(R.layout.dialog_error);

				Button menuConfirm = (Button) retryDialog.findViewById(R.id.dialog_error_button);
				menuConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retryDialog.dismiss();
					}
				});

				retryDialog.show();
			}
		}

		@Override
		public void onRefreshToken() {
			retryMenuPending = true;
			((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
		}
	};

	/**
	 * Copies tags, name, weight and amount from each fresh menu detail onto the cart option's
	 * details and selected details with the same id. It returns the cart option itself, so the
	 * caller's set() puts the same object back.
	 */
	private MenuProductOption mergeOption(MenuProductOption option, MenuProductOption selectedOption) {
		if (option.getDetails() != null) {
			for (MenuProductOptionDetail detail : option.getDetails()) {
				if (selectedOption.getDetails() != null) {
					for (int i = 0; i < selectedOption.getDetails().size(); i++) {
						if (detail.getId().equals(selectedOption.getDetails().get(i).getId())) {
							selectedOption.getDetails().get(i).setTags(detail.getTags());
							selectedOption.getDetails().get(i).setName(detail.getName());
							selectedOption.getDetails().get(i).setWeight(detail.getWeight());
							selectedOption.getDetails().get(i).setAmount(detail.getAmount());
						}
					}
				}
				if (selectedOption.getSelectedDetails() != null) {
					for (int i = 0; i < selectedOption.getSelectedDetails().size(); i++) {
						if (detail.getId().equals(selectedOption.getSelectedDetails().get(i).getId())) {
							selectedOption.getSelectedDetails().get(i).setTags(detail.getTags());
							selectedOption.getSelectedDetails().get(i).setName(detail.getName());
							selectedOption.getSelectedDetails().get(i).setWeight(detail.getWeight());
							selectedOption.getSelectedDetails().get(i).setAmount(detail.getAmount());
						}
					}
				}
			}
		}
		return selectedOption;
	}

	/**
	 * Rebuilds menuProducts, menuItems and featuredSection from new sections or, when sections is
	 * null, from the cached menuSections. Null sections require an existing adapter, which is
	 * cleared and reloaded at the end.
	 */
	private void buildMenuItems(ArrayList<MenuSection> sections, String bannerUrl, BannerProduct bannerProduct) {
		if (sections != null) {
			menuSections = sections;
			// A banner is replaced only when a URL arrives; without a product it is created with
			// id 0, which leaves it without a click action.
			if (bannerUrl != null && bannerProduct != null)
				menuBanner = new MenuBanner(bannerUrl, bannerProduct.getProductId());
			else if (bannerUrl != null)
				menuBanner = new MenuBanner(bannerUrl, 0);
		}
		else {
			menuAdapter.clear();
			restaurant = ((RestaurantDetailActivity)getActivity()).getRestaurant();
		}

		int discount = 0;
		ArrayList<MenuProduct> customPhotoProducts = new ArrayList<>();
		featuredSection = null;
		menuProducts = new ArrayList<>();
		menuItems = new ArrayList<>();
		for(MenuSection section : menuSections) {
			menuItems.add(new SectionItem(section.getSectionName(), section.getSectionImage()));
			for(MenuProduct product : section.getProducts()) {
				// A positive restaurant discount is stamped onto every product, whether or not
				// that product applies it.
				if (restaurant.getDiscount() > 0) {
					discount = restaurant.getDiscount();
					product.setDiscount(discount);
				}

				menuProducts.add(product);
				product.setSection(section);
				double discountedPrice = 0;
				// With price 200 and a discount of 15, the discounted price is 200 - 30 = 170.
				if (product.isAppliesDiscount())
					discountedPrice = product.getPrice() - (product.getPrice() * restaurant.getDiscount() / 100);

				//no discount on this products for restaurants with discount
				if (restaurant.getDiscount() > 0 && !product.isAppliesDiscount())
					showFullPrice = false;

				// A discounted price equal to the full price, as with a 0 discount, is reset to 0,
				// which tells the row to show no second price.
				if (product.getPrice() == discountedPrice)
					discountedPrice = 0;

				boolean isPromotionProduct = PromotionCalculator.getInstance().isHalfPromoProduct(restaurant, ((RestaurantDetailActivity)getActivity()).getSession(), product);
				menuItems.add(new MenuProductItem(product.getId(), product.getName(), product.getPrice(), discountedPrice, product.getDescription(),
						product.getRating() > 0, section.getSectionName(), section, isPromotionProduct, product.isPriceFrom()));
				if (product.hasCustomPhoto())
					customPhotoProducts.add(product);
			}
		}
		//Creating featured section for custom photo products
		if (customPhotoProducts.size() > 0) {
			featuredSection = new MenuSection();
			featuredSection.setSectionName(getString(R.string.featured_products));
			featuredSection.setProducts(customPhotoProducts);
		}
		GtmEventTracker.getInstance().trackShopDetailsLoaded(getActivity(), ((RestaurantDetailActivity) getActivity()).getSession(), restaurant, restaurant.getCategories().length(), customPhotoProducts.size() > 0);

		// The sentinel section guarantees an item after the last product, so i+1 never runs off
		// the end. A product's index is never 0, because each section adds its SectionItem first.
		menuItems.add(new SectionItem("final"));
		// Sets each row's position style within its section. Sections A (no image) with p1, p2, p3
		// and B with q1 give p1 "top", p2 "middle", p3 "bottom", and q1 "alone". A section with an
		// image turns a first row into "middle" and a single row into "bottom".
		for (int i=0; i < menuItems.size(); i++) {
			if (!menuItems.get(i).isSection()) {
				if (menuItems.get(i-1).isSection() && !menuItems.get(i).isSection() && menuItems.get(i+1).isSection()) {
					if (((SectionItem)menuItems.get(i-1)).getImageName() != null && !((SectionItem)menuItems.get(i-1)).getImageName().equals(""))
						((MenuProductItem)menuItems.get(i)).setAssignment("bottom");
					else
						((MenuProductItem)menuItems.get(i)).setAssignment("alone");
				} else if (!menuItems.get(i-1).isSection() && !menuItems.get(i).isSection() && !menuItems.get(i+1).isSection()) {
					((MenuProductItem)menuItems.get(i)).setAssignment("middle");
				} else if (!menuItems.get(i-1).isSection() && !menuItems.get(i).isSection() && menuItems.get(i+1).isSection()) {
					((MenuProductItem)menuItems.get(i)).setAssignment("bottom");
				} else if (menuItems.get(i-1).isSection() && !menuItems.get(i).isSection() && !menuItems.get(i+1).isSection() && menuItems.get(i+2).isSection()) {
					if (((SectionItem)menuItems.get(i-1)).getImageName() != null && !((SectionItem)menuItems.get(i-1)).getImageName().equals(""))
						((MenuProductItem)menuItems.get(i)).setAssignment("middle");
					else
						((MenuProductItem)menuItems.get(i)).setAssignment("top");
				} else if (menuItems.get(i-1).isSection() && !menuItems.get(i).isSection() && !menuItems.get(i+1).isSection() && !menuItems.get(i+2).isSection()) {
					if (((SectionItem)menuItems.get(i-1)).getImageName() != null && !((SectionItem)menuItems.get(i-1)).getImageName().equals(""))
						((MenuProductItem)menuItems.get(i)).setAssignment("middle");
					else
						((MenuProductItem)menuItems.get(i)).setAssignment("top");
				}
			}
		}
		// A rebuild from cache refreshes the adapter here, since no createAdapter or buildHeader
		// follows on that path.
		if (sections == null) {
			menuAdapter.updateItems(menuItems);
			this.setListAdapter(menuAdapter);
		}
	}

	public void loadUserDiscount(Long id) {
		// As in loadMenu, the id is stored before the expiry check, so a retry uses this id.
		pendingRestaurantId = id;
		if (AppPreferences.isLastServiceCallExpired(getActivity())) {
			retryDiscountPending = true;
			((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
			return;
		}
		discountTask = new GetRestaurantUserDiscountTask(getActivity(), JSONClient.DialogType.NONE);
		discountTask.setCallback(discountCallback);
		discountTask.execute(id);
	}

	private ServiceTaskCallback<GetRestaurantUserDiscountResult> discountCallback = new ServiceTaskCallback<GetRestaurantUserDiscountResult>() {
		@Override
		public void onSuccess(GetRestaurantUserDiscountResult result) {
			handleResult(result);
		}

		public void handleResult(GetRestaurantUserDiscountResult result) {
			try {
				if (result != null && result.responseCode == 0)
					((RestaurantDetailActivity)getActivity()).logEvent("GetRestaurantUserDiscount", "");
				else {
					// A positive discount equal to the restaurant's current one cancels the
					// first-order discount; either way the user's discount becomes the restaurant
					// discount. A 0 result clears the first-order discount and records 0 as the
					// user discount, so the menu callbacks skip their override.
					if (result.getDiscount() > 0) {
						if (result.getDiscount() == ((RestaurantDetailActivity)getActivity()).getRestaurant().getDiscount())
							((RestaurantDetailActivity)getActivity()).getRestaurant().setFirstOrderDiscount(0);
						((RestaurantDetailActivity)getActivity()).getRestaurant().setDiscount((int)result.getDiscount());
					} else { // el descuento es de 0%
						((RestaurantDetailActivity)getActivity()).getRestaurant().setFirstOrderDiscount(0);
						((RestaurantDetailActivity)getActivity()).getRestaurant().setUserOrderDiscount((int)result.getDiscount());
					}
					// Uses the fragment's restaurant field, which onActivityCreated took from the
					// activity.
					loadMenu(restaurant.getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFail() {
			if (isVisibleToUser) {
				retryDialog = new Dialog(getActivity());
				retryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				retryDialog.setCancelable(false);
				retryDialog.setContentView(R.layout.dialog_error);

				Button menuConfirm = (Button) retryDialog.findViewById(R.id.dialog_error_button);
				menuConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retryDialog.dismiss();
					}
				});

				retryDialog.show();
			}
		}

		@Override
		public void onRefreshToken() {
			retryDiscountPending = true;
			((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
		}
	};
	//*************END SERVICE CALLS****************//

	public void createAdapter() {
		// Builds a new ShopMenuAdapter over the current menuItems with the country code chosen as
		// in onActivityCreated, so it must follow buildMenuItems.
		String countryCode;
		if(!((RestaurantDetailActivity) getActivity()).menuDeeplinking)
			countryCode = ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode();
		else
			countryCode = ((RestaurantDetailActivity) getActivity()).countryCode;
		menuAdapter = new ShopMenuAdapter(getActivity(), countryCode, menuItems, ((RestaurantDetailActivity)getActivity()).getSession().getCurrencySymbol(),
				this, ((RestaurantDetailActivity)getActivity()).robotoLight, ((RestaurantDetailActivity)getActivity()).robotoRegular, ((RestaurantDetailActivity)getActivity()).robotoMedium);
	}

	/**
	 * Set by buildHeader and checked when the search action view expands.
	 */
	private boolean menuLoaded = false;

	/**
	 * Needs searchField, so it runs from onCreateOptionsMenu after the field is found.
	 */
	public void setupSearch() {
		searchField.setHint(getString(R.string.search_hint));
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text shows the clear icon on the right; empty text brings back the
				// search icon on the left.
				if (s.length() >= 1)
					searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search_clear, 0);
				else
					searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);

				// count < before means characters were removed, as in deleting one letter where
				// before is 1 and count is 0. Items are reset so that the shorter query filters
				// the full list, not the earlier narrower result.
				if (count < before)
					clearFilter();
				if (s != null)
					filterMenu(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * The search item clears focus, then 100 ms later dispatches a synthetic down and up at (0,0)
	 * on the field, so the field handles them as a tap.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean condition = true;

		if (item.getItemId() == R.id.menu_search) { //search menu selected
			searchField.clearFocus();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					searchField.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, 0, 0, 0));
					searchField.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 100);
		} else if (item.getItemId() == R.id.menu_share) { //share menu selected
			shareMenu();
		} else {
			// For any other item the keyboard is hidden before the superclass handles it.
			searchField.clearFocus();
			InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			condition = super.onOptionsItemSelected(item);
		}
		return condition;
	}

	public void shareMenu() {
		shareText = restaurant.getName() + " " + getString(R.string.share_restaurant) + "\n";

		// A link is appended only when the restaurant has one. The host pattern depends on the
		// country code, one for "br", one for "cl" and one for the rest, and each ends with the
		// restaurant link and the same query parameter.
		if (restaurant.getRestaurantLink() != null && restaurant.getRestaurantLink().length() > 0) {
			if (((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode().equals("br")) {
				shareLink = "https://www.orderspot.com." + ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode() + ".example/restaurant/" + restaurant.getRestaurantLink() + "?ic=si";
				shareText += shareLink;
			} else if (((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode().equals("cl")) {
				shareLink = "https://www.orderhub." + ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode() + ".example/restaurant/" + restaurant.getRestaurantLink() + "?ic=si";
				shareText += shareLink;
			} else {
				shareLink = "https://www.orderhub.com." + ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode() + ".example/restaurant/" + restaurant.getRestaurantLink() + "?ic=si";
				shareText += shareLink;
			}
		}

		// Lists every activity that accepts a plain-text ACTION_SEND and shows them in a dialog
		// instead of the system chooser.
		final PackageManager pm = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final ResolveInfoAdapter adapter = new ResolveInfoAdapter(getActivity(), R.layout.item_share_app, appsList.toArray(), ((RestaurantDetailActivity)getActivity()).robotoRegular);
		// The chosen app gets an explicit intent with its package and class name, then the share
		// is recorded.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GtmEventTracker.getInstance().trackProfileShareClicked(getActivity(), ((RestaurantDetailActivity) getActivity()).getSession(), restaurant, shareLink);

				ResolveInfo info = (ResolveInfo) adapter.getItem(which);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				i.putExtra(Intent.EXTRA_TEXT, shareText);
				i.setType("text/plain");
				startActivity(i);
				recordLastVisit();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs only with event tracking enabled and the share-tracking resource flag set. It stores
	 * the current time, formatted with a literal Z in the default time zone, and sends a tracking
	 * event.
	 */
	private void recordLastVisit() {
		if(AppPreferences.isEventTrackingEnabled(getActivity()) && getResources().getBoolean(R.bool.share_tracking_enabled)) {
			try {
				Calendar calendar = Calendar.getInstance();
				Date date = calendar.getTime();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				AppPreferences.setWhatsapp(getActivity(), dateFormat.format(date));
			}	catch (Exception e) {
				e.printStackTrace();
			}
			EventTracker.getInstance().trackShareWhatsapp(((RestaurantDetailActivity) getActivity()).getSession(), restaurant, getContext());
		}
	}

	/**
	 * Either item may be null before onCreateOptionsMenu has run; the share item is touched only
	 * on tablets.
	 */
	public static void setMenuItemsVisible(boolean show) {
		if (searchMenuItem != null)
			searchMenuItem.setVisible(show);
		if (clearMenuItem != null && isTablet)
			clearMenuItem.setVisible(show);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_restaurant, menu);
		searchMenuItem = menu.findItem(R.id.menu_search); //search item
		clearMenuItem = menu.findItem(R.id.menu_share); //share item

		if (isTablet)
			clearMenuItem.setVisible(true);
		else
			clearMenuItem.setVisible(false);

		searchActionView = MenuItemCompat.getActionView(searchMenuItem);
		searchField = (AutoCompleteTextView) searchActionView.findViewById(R.id.search_field);

		// The first time, search and the tablet share item are hidden and the tutorial flag is
		// saved, so this happens only once.
		if(!AppPreferences.isMenuTutorialSeen(getActivity())) {
			searchMenuItem.setVisible(false);
			if (isTablet)
				clearMenuItem.setVisible(false);
			AppPreferences.setMenuTutorialSeen(getActivity(), true);
		}

		searchField.setTypeface(((RestaurantDetailActivity)getActivity()).robotoMedium);
		searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);

		searchField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					try {
						// An up event inside the right drawable's width from the field's right
						// edge clears the text. With no right drawable the access throws, the
						// exception is swallowed, and the touch does nothing else.
						if (event.getRawX() >= (searchField.getRight() - searchField.getCompoundDrawables()[2].getBounds().width())) {
							searchField.setText("");
						}
					} catch (Exception e) {
					}
				}
				return false;
			}
		});

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The search key collapses the action view, which runs the collapse listener below
				// and hides the keyboard.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					MenuItemCompat.collapseActionView(searchMenuItem);
					return true;
				}
				return false;
			}
		});
		
		setupSearch();

		// Returning false from expand keeps the view collapsed, so search cannot open before a
		// menu has loaded.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				hideKeyboard();
				searchField.clearFocus();
				if (isTablet)
					clearMenuItem.setVisible(true);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				boolean condition = false;
				if (menuLoaded) {
					try {
						InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is forced open, the tablet share item hidden and the caret
						// placed after the existing text.
						keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

						if (isTablet)
							clearMenuItem.setVisible(false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					int position =  searchField.getText().length();
					searchField.setSelection(position);
					searchField.requestFocus();
					condition = true;
				}
				return condition;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the detail screen releases the tap guard set by openProduct or
		// onBannerClick.
		clickBusy = false;
		// The detail screen returns the session, and the cart button is refreshed from it.
		Session session = (Session) data.getSerializableExtra("extra_session");
		((RestaurantDetailActivity) getActivity()).updateCartButton(session);
		// Only RESULT_OK for request 9, a product detail, marks the animation as shown; anything
		// else goes to the superclass.
		if(Activity.RESULT_OK == resultCode && 9 == requestCode)
			((RestaurantDetailActivity) getActivity()).setAnimationShown(true);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back in onActivityCreated and pushed into the activity.
		savedInstanceState.putSerializable("extra_session", ((RestaurantDetailActivity)getActivity()).getSession());
		savedInstanceState.putSerializable("extra_restaurant", restaurant);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Clears pending posts first so that a repeated promotion load does not post duplicates. delay
	 * is when the warning fires and delay2 is when the window ends.
	 */
	public static void scheduleToasts(long delay, long delay2) {
		delayHandler.removeCallbacks(delayToastRunnable);
		enableHandler.removeCallbacks(enableToastRunnable);
		delayHandler.postDelayed(delayToastRunnable, delay);
		enableHandler.postDelayed(enableToastRunnable, delay2);
	}

	public static void cancelToasts() {
		// Clearing the flag makes any run already under way show the ended message.
		toastWaitPending = false;
		enableHandler.removeCallbacks(enableToastRunnable);
		delayHandler.removeCallbacks(delayToastRunnable);
	}

	/**
	 * The first run after scheduling shows the ending-soon message and clears the flag; a later
	 * run shows the ended message. The text is centered when the toast's message view is found.
	 */
	public static void showWaitToast() {
		if (toastWaitPending) {
			toastWaitPending = false;
			Toast toast = Toast.makeText(PedidosYa.getAppContext(), R.string.happy_hour_ending_soon, Toast.LENGTH_LONG);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			if (v != null) v.setGravity(Gravity.CENTER);
			toast.show();
		} else {
			Toast toast = Toast.makeText(PedidosYa.getAppContext(), R.string.happy_hour_ending, Toast.LENGTH_LONG);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			if (v != null) v.setGravity(Gravity.CENTER);
			toast.show();
		}
	}

	/**
	 * Runs at most one deferred call per invocation, the menu before the discount, with the id
	 * stored by the original call.
	 */
	public void retryPendingLoads() {
		if (retryMenuPending) {
			retryMenuPending = false;
			loadMenu(pendingRestaurantId);
		}
		else if (retryDiscountPending) {
			retryDiscountPending = false;
			loadUserDiscount(pendingRestaurantId);
		}
	}

	/**
	 * Adapter for products custom photo pager
	 */
	private class ProductPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Pager adapter for the featured products. Its count comes from the static
		 * featuredSection, so it must not be attached while that is null, which buildHeader
		 * ensures.
		 */
		private String currencySymbol;
		private int discountColor;
		private int priceColor;
		/**
		 * Pages created by getItem, keyed by position as a string, so instantiateItem returns the
		 * instance this adapter built.
		 */
		HashMap<String, ProductPageFragment> pageFragments;

		public ProductPagerAdapter(FragmentManager fragmentManager, String currencySymbol) {
			super(fragmentManager);
			this.currencySymbol = currencySymbol;
			this.discountColor = ((RestaurantDetailActivity)getActivity()).getResources().getColor(R.color.price_text);
			this.priceColor = ((RestaurantDetailActivity)getActivity()).getResources().getColor(R.color.discount_price_text);
			pageFragments = new HashMap<String, ProductPageFragment>();
		}

		@Override
		public Fragment getItem(int position) {
			// Each call makes a new page, replacing any cached one at that position.
			ProductPageFragment pageFragment = new ProductPageFragment(position, currencySymbol, discountColor, priceColor);
			pageFragments.put(String.valueOf(position), pageFragment);
			return pageFragment;
		}

		@Override
		public int getCount() {
			return featuredSection.getProducts().size();
		}

		@Override
		public float getPageWidth(int position) {
			// Each page fills the whole pager width.
			return 1f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may hand back a page restored from saved state; a cached page built
			// by getItem takes precedence.
			Object obj = (Fragment) super.instantiateItem(container, position);
			if (pageFragments.get(String.valueOf(position)) != null)
				return pageFragments.get(String.valueOf(position));
			return obj;
		}
	}

	/**
	 * Product page fragment used by featured products slider
	 */
	public static class ProductPageFragment extends Fragment {
		/**
		 * Stays -1 when the framework recreates the page through the no-argument constructor.
		 */
		int position = -1;
		private String currency;
		private int textColor;
		private int priceDiscountColor;

		/**
		 * The framework recreates fragments through this constructor; such an instance has no
		 * currency and colours.
		 */
		public ProductPageFragment() {}

		public ProductPageFragment(int position, String currencySymbol, int discountColor, int priceDiscountColor) {
			this.position = position;
			this.currency = currencySymbol;
			this.textColor = discountColor;
			this.priceDiscountColor = priceDiscountColor;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.item_featured_product, container, false);

			// Draws the product only when featuredSection has an entry at this position; otherwise
			// the inflated layout is returned empty.
			if (featuredSection != null && featuredSection.getProducts() != null && featuredSection.getProducts().size() > position) {

				MenuProduct menuProduct = featuredSection.getProducts().get(position);
				Restaurant restaurant = ((RestaurantDetailActivity)getActivity()).getRestaurant();
				LinearLayout roundedLayout = (LinearLayout)root.findViewById(R.id.featured_product_layout);
				TextView titleTextView = (TextView)root.findViewById(R.id.featured_product_title);
				TextView subtitleTextView = (TextView)root.findViewById(R.id.featured_product_price);
				TextView priceOldTextView = (TextView)root.findViewById(R.id.featured_product_old_price);
				TextView descriptionTextView = (TextView)root.findViewById(R.id.featured_product_description);
				ScrollView scrollLayout = (ScrollView)root.findViewById(R.id.featured_product_scroll);
				// The scroll layout is tagged with the product name.
				scrollLayout.setTag(menuProduct.getName());

				subtitleTextView.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
				priceOldTextView.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
				titleTextView.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
				descriptionTextView.setTypeface(((RestaurantDetailActivity)getActivity()).robotoLight);

				// With price 200 and a 10 percent restaurant discount, the discounted price is
				// 180.
				double discountedPrice = 0;
				if (menuProduct.isAppliesDiscount())
					discountedPrice = menuProduct.getPrice() - (menuProduct.getPrice() * restaurant.getDiscount() / 100 );
				if (!menuProduct.getDescription().equals("")) {
					descriptionTextView.setVisibility(View.VISIBLE);
					descriptionTextView.setText(menuProduct.getDescription());
				} else
					descriptionTextView.setVisibility(View.GONE);

				// An applied discount that changes the price shows the full price struck through,
				// with the discounted one beside it in the other colour. Prices are doubles joined
				// to the symbol, so 180 prints as 180.0.
				if (menuProduct.getPrice() != discountedPrice && menuProduct.isAppliesDiscount()) {
					priceOldTextView.setVisibility(View.VISIBLE);
					priceOldTextView.setText(this.currency + menuProduct.getPrice());
					priceOldTextView.setPaintFlags(priceOldTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					priceOldTextView.setVisibility(View.VISIBLE);

					subtitleTextView.setText(currency + discountedPrice);
					subtitleTextView.setTextColor(this.priceDiscountColor);
					subtitleTextView.setVisibility(View.VISIBLE);
				} else {
					subtitleTextView.setVisibility(View.VISIBLE);
					subtitleTextView.setText(this.currency + menuProduct.getPrice());
					subtitleTextView.setTextColor(this.textColor);
					priceOldTextView.setVisibility(View.GONE);
				}

				titleTextView.setText(menuProduct.getName());

				// The tag carries the position, and the click opens the product through the
				// activity's menu fragment in fromFeatured mode, indexing featuredSection.
				roundedLayout.setTag(position);
				roundedLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int tag = (int)v.getTag();
						//open product detail
						if (((RestaurantDetailActivity) getActivity()).menuFragment != null)
							((RestaurantDetailActivity) getActivity()).menuFragment.openProduct(tag, true, false);
					}
				});

				if (position != -1) {
					final ProgressBar progressBar = (ProgressBar)root.findViewById(R.id.featured_product_progress);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_tint), PorterDuff.Mode.SRC_IN);
					final ImageView imageView = (ImageView)root.findViewById(R.id.featured_product_image);
					imageView.setTag(position);

					try {
						String img =featuredSection.getProducts().get(position).getImage();
						// The image file name is appended to WebClient's custom-photo base URL.
						String url = WebClient.URL_CUSTOM_PHOTOS + img;
						// Stored in a field because Picasso holds targets weakly, so a target kept
						// only in a local could be collected before the bitmap arrives.
						imageTarget = new Target() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
								try {
									progressBar.setVisibility(View.GONE);
									imageView.setImageBitmap(bitmap);
									imageView.setVisibility(View.VISIBLE);

									// Uses the static pager adapter, which may be null after
									// onDestroyView; the catch then absorbs the failure.
									productPagerAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								try {
									progressBar.setVisibility(View.GONE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
								progressBar.setVisibility(View.VISIBLE);
							}
						};

						com.squareup.picasso.Picasso.with(getActivity())
								.load(url)
								.into(imageTarget);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return root;
		}

		/**
		 * Holds the most recent target for this page so that its image load can complete.
		 */
		Target imageTarget;
	}
}

/*
 * Runs the home screen, where a nested restaurant list fragment drives location-based discovery.
 * The fragment connects to Google Play location services and waits for a fix, arming a delayed
 * locationTask as it does. It then either resolves a city and loads restaurants near the closest
 * saved address, or sends the user to the stored city or a city picker. The fragment reaches its
 * host through getActivity() casts to read the shared session and to toggle the progress, overlay
 * and cancel views, so it only works while attached to a HomeActivity. Location callbacks, the
 * timer and favorite updates share fragment fields such as lastLocation, locating, countryLoaded
 * and isDialogShown.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.Address;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Restaurant;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.model.filter.Category;
import com.privodex.services.core.JSONClient;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkTask;
import com.privodex.services.usermanager.UpdateFavoriteTask;
import com.privodex.utils.CustomViewPager;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.GeoUtils;
import com.privodex.utils.CityResolver;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;
import java.util.ArrayList;
import unnamed.R;
import unnamed.BannerDisplayListener;
import unnamed.ServerCallback;
import unnamed.ListLoadingAnimator;
import unnamed.ServerCitiesController;
import unnamed.LocationFinder;
import unnamed.CategoryAdapter;
import unnamed.MenuListAdapter;
import unnamed.PaymentMethodAdapter2;
import unnamed.Listeners;
import unnamed.RestaurantListeners;
import unnamed.IndexListeners;
import unnamed.AnalyticsTracker;
import unnamed.GtmEventTracker;

/**
 * The "Recycle" lint check is suppressed for the whole activity, so unrecycled-resource warnings
 * are not reported anywhere in it.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.Listener {

	/**
	 * Both layouts are hidden by showRestaurantList once results are shown, and onConnected checks
	 * overlayLayout's visibility to decide whether to collapse the panel.
	 */
	private RelativeLayout layoutTop, overlayLayout;

	public TextView titleView2;
	public SwitchCompat deliverySwitch;

	/**
	 * The fragment instance is passed to the loader animator and to ServerCitiesController as the
	 * target, so loading state and search results are tied to it.
	 */
	RestaurantListFragment homeFragment;

	private ImageView logoView;
	private TextView cartText;

	ListView drawerList;

	/**
	 * Supplies the screen height that showRestaurantList uses to place the cancel button when
	 * there are few results.
	 */
	Display display;
	MenuListAdapter drawerAdapter;
	RelativeLayout progressLayout;

	TextView addressLabel2;
	TextView countryLabel;

	Button cancelButton, applyButton;
	RelativeLayout emptyStateLayout;

	Category selectedCategory;
	/**
	 * Used as the list's bottom margin base in the few-results layout; with the default 0 and
	 * density 2 the margin comes out as 0 - 40 = -40 px.
	 */
	int actionBarHeight = 0;

	/**
	 * Dismissed by selectCity before the country dialog is shown, so the two dialogs never stack.
	 */
	Dialog errorDialog2;

	boolean favoritesPending = false;
	boolean favoritesLoaded = false;
	boolean isDrawerOpen = false;
	boolean categoryModeActive = false;

	/**
	 * When set, showRestaurantList keeps the cancel button hidden even in the few-results layout.
	 */
	boolean deepLinkHandled = false;
	/**
	 * While true, onConnected starts location updates without posting the locationTask timeout.
	 */
	public boolean chainDeepLinkPending = false;
	Location lastLocation;
	/**
	 * Set true by any location callback and false by onConnected when neither network nor GPS
	 * provider is enabled.
	 */
	boolean gpsOn = false;


	/**
	 * Acts as the list itself and as the callback target for scrolling, Play services connection,
	 * location fixes, banners, server results and favorite toggles, all of which write back into
	 * the host activity.
	 */
	public static class RestaurantListFragment extends SwipeFragment2
			implements AbsListView.OnScrollListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, BannerDisplayListener, ServerCallback, LocationFinder.LocationCallback, RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {

		public int selectedIndex = 0;
		public boolean addressRequested = false;
		public boolean isBusy = false, isBlocked = false;
		public CategoryAdapter categoryAdapter;
		public PaymentMethodAdapter2 paymentAdapter, savedSession;
		public ArrayList<Restaurant> restaurants;
		String lastSearch = "";
		boolean citiesLoaded = false;
		boolean countryLoaded = false;
		boolean locating = false;
		View emptyView;
		/**
		 * Stays 0L until assigned elsewhere.
		 */
		Long cachedCityId = 0L;
		int retryCount = 0;
		String currentHour = "";
		public boolean gpsEnabled = false;
		boolean hasStamps = false;
		ArrayList<Banner> banners;
		ArrayList<FeaturedProduct> featuredProducts;
		boolean deepLinkPending = false;
		boolean isFilterDirty = false;
		MenuItem searchMenuItem;
		int pageIndex;
		/**
		 * Filled by selectCity; 0L means no city matched, which sends the flow to resetCountry.
		 */
		Long cityIdFilter = 0L;
		/**
		 * Compared against city names after accent stripping on both sides, so only the letters
		 * have to match.
		 */
		String cityNameFilter = "";
		/**
		 * Only set by selectCity, together with clearing the session's areas.
		 */
		boolean countryChanged = false;
		String searchQuery;

		private GetRestaurantByLinkTask deepLinkTask;

		private CustomViewPager bannerPager;

		/**
		 * FragmentStatePagerAdapter builds a new BannerPageFragment for each position it needs and
		 * can drop pages that are off screen; the count is read from bannerCount on every getCount
		 * call.
		 */
		private class BannerPagerAdapter extends FragmentStatePagerAdapter {

			public BannerPagerAdapter(FragmentManager fm) {
				super(fm);
			}

			@Override
			public Fragment getItem(int position) {
				return new BannerPageFragment(position);
			}

			@Override
			public int getCount() {
				return bannerCount;
			}
		}

		/**
		 * Pages the featured products; each page is a FeaturedProductPageFragment created for its
		 * position.
		 */
		private class BannerPagerAdapter2 extends FragmentStatePagerAdapter {

			public BannerPagerAdapter2(FragmentManager fm) {
				super(fm);
			}

			@Override
			public Fragment getItem(int position) {
				return new FeaturedProductPageFragment(position);
			}

			@Override
			public int getCount() {
				return featuredCount;
			}

			@Override
			public float getPageWidth(int position) {
				// With featuredCount 3 each page takes 85% of the pager width, so 15% of the next
				// page shows; a single page takes 97%.
				return featuredCount > 1 ? 0.85f : 0.97f;
			}
		}

		GoogleApiClient googleApiClient;
		Location lastLocation, currentLocation;
		private LocationFinder gpsManager;
		Restaurant favoriteRestaurant = null;
		/**
		 * Holds the checked state requested by the last favorite toggle, stored so it outlives the
		 * setFavorite2 call.
		 */
		boolean favoriteActionPending;
		private UpdateFavoriteTask favoriteTask;
		/**
		 * Created when the fragment is built, so locationTask runs on that thread's looper; every
		 * fix path removes locationTask from it before acting.
		 */
		Handler locationHandler = new Handler();

		/**
		 * Called once restaurants are loaded. It reports the first three shops to analytics,
		 * clears the deep-link category and discount, hides the loader and picks a layout by
		 * result count.
		 */
		public void showRestaurantList() {

			// Track analytics for shop list loaded
			String shopIds = "[";
			// Builds bracketed lists of up to three ids and names; with ids 7, 9 and 4 the result
			// is "[7, 9, 4]", a separator being added only after the first two entries.
			String shopNames = "[";
			for (int i = 0; i < 3; i++) {
				if (restaurants.size() > i) {
					shopIds += "" + restaurants.get(i).getId();
					shopNames += "" + restaurants.get(i).getName();
					if (i < 2) {
						shopIds += ", ";
						shopNames += ", ";
					}
				}
			}
			shopIds += "]";
			shopNames += "]";
			// The restaurant count is passed for both total and shown counts, and the featured
			// count falls back to 0 when featuredProducts is null.
			GtmEventTracker.getInstance().trackShopListLoaded(getActivity(), ((HomeActivity) getActivity()).session, new Category(getString(R.string.shopListCategory)), false, restaurants.size(), restaurants.size(), shopIds, shopNames, featuredProducts != null ? featuredProducts.size() : 0);

			((HomeActivity)getActivity()).session.setDeepLinkCategory("");
			((HomeActivity)getActivity()).session.setDeepLinkDiscount(false);

			ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((HomeActivity) getActivity()).homeFragment, false, "onserverfeaturedproductsfinished");



			// Three results or fewer leave room below the list, so the cancel button is pinned
			// near the bottom of the screen.
			if (restaurants.size() <= 3) {

				// Example: display height 1920 px and density 3 give 1920 - 375 = 1545 px, placing
				// the button 125 dp above the screen's bottom edge.
				float marginTop = ((HomeActivity) getActivity()).display.getHeight() - (125 * ((HomeActivity) getActivity()).displayMetrics.density);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, (int) (marginTop), 0, 0);

				((HomeActivity) getActivity()).cancelButton.setLayoutParams(params);
				if(((HomeActivity)getActivity()).deepLinkHandled){
					((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);
				}else{
					((HomeActivity) getActivity()).cancelButton.setVisibility(View.VISIBLE);
				}
				((HomeActivity) getActivity()).cancelButton.bringToFront();

				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

				params2.setMargins(0, 0, 0, (((HomeActivity) getActivity()).actionBarHeight - (int) (20 * ((HomeActivity) getActivity()).displayMetrics.density)));

				getListView().setLayoutParams(params2);

			}else {

				// With more than three results the list fills the frame and gets only a 10 dp
				// bottom padding, which is 20 px at density 2.
				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

				params2.setMargins(0, 0, 0, 0);

				int bottomPadding = (int) (10 * ((HomeActivity)getActivity()).displayMetrics.density);

				getListView().setPadding(0, 0, 0, bottomPadding);
				getListView().setLayoutParams(params2);
			}

			((HomeActivity) getActivity()).progressLayout.bringToFront();
			((HomeActivity) getActivity()).progressLayout.setVisibility(View.VISIBLE);

			((HomeActivity) getActivity()).overlayLayout.setVisibility(View.GONE);
			((HomeActivity) getActivity()).layoutTop.setVisibility(View.GONE);

			// The stamps onboarding needs four conditions and is shown at most once, because the
			// preference is set before dialog 108 is requested.
			if (!AppPreferences.isStampsOnboarding(getActivity()) && ((HomeActivity) getActivity()).session.stampsEnabled() && hasStamps && getResources().getBoolean(R.bool.stampsOnboardingEnabled)) {
				AppPreferences.setStampsOnboarding(getActivity(), true);
				getActivity().showDialog(108);
			}

			// Search mode opens on every list load until the home tutorial is marked seen, and
			// never in a test run.
			if (!AppPreferences.isHomeTutorialSeen(getActivity()) && !AppPreferences.isTest(getActivity())) {
				((HomeActivity) getActivity()).enterSearchMode();
			}
		}

		/**
		 * Saves lastLocation's coordinates and then always opens city selection; lastLocation must
		 * be set. When a country is selected, the city is cleared and analytics re-initialized
		 * first, so the tracker sees the cleared city.
		 */
		public void resetCountry() {

			AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));

			if (((HomeActivity) getActivity()).session.getSelectedCountry() == null) {

				((HomeActivity) getActivity()).openSelectCity(true);

			} else {

				((HomeActivity) getActivity()).session.setSelectedCity(null);
				AnalyticsTracker.getInstance().init(getActivity().getApplication(), ((HomeActivity) getActivity()).session);
				((HomeActivity) getActivity()).openSelectCity(true);
			}
		}

		/**
		 * Resolves cityNameFilter to a city, stores it in the session and preferences, then
		 * searches near the closest saved address or the raw fix. If no city is found it falls
		 * back to resetCountry.
		 */
		public void selectCity() {

			// For "pe" the country's first city is the default id; elsewhere 0L means no default.
			// Any name match in the loop below overrides it, and the last match wins.
			if (((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("pe")) {
				cityIdFilter = ((HomeActivity) getActivity()).session.getSelectedCountry().getCities().get(0).getId();
			} else {
				cityIdFilter = 0L;
			}

			for (City city : ((HomeActivity) getActivity()).session.getSelectedCountry().getCities()) {
				String cityName = CityResolver.stripAccents(city.getName());
				if (cityName.equals(CityResolver.stripAccents(cityNameFilter))) {
					cityIdFilter = city.getId();
				}
			}

			// No usable id means no city can be chosen, so addressRequested is reset before
			// falling back to the city picker.
			if (cityIdFilter != null && !cityIdFilter.equals(0L)) {

				City cityTemp = null;

				// Looks through every available country, not just the selected one, to turn the id
				// into a City object; the last match wins.
				for (Country country : ((HomeActivity) getActivity()).session.getAvailableCuntries()) {

					for (City city : country.getCities()) {

						if (city.getId().equals(cityIdFilter)) {
							cityTemp = city;
						}
					}
				}

				if (cityTemp != null) {

					if (((HomeActivity) getActivity()).session.getSelectedCountry() != null && !((HomeActivity) getActivity()).session.getSelectedCountry().equals(((HomeActivity) getActivity()).session.getSelectedCountry()) && ((HomeActivity) getActivity()).session.getUserHash() != null) {

						countryChanged = true;

						((HomeActivity) getActivity()).session.setAreas(null);
					}

					((HomeActivity) getActivity()).session.setSelectedCity(cityTemp);
					((HomeActivity) getActivity()).session.setSelectedCountry(((HomeActivity) getActivity()).session.getSelectedCountry());

					AnalyticsTracker.getInstance().init(getActivity().getApplication(), ((HomeActivity) getActivity()).session);

					// The chosen city and its country are persisted so later launches can fall
					// back to them in fallbackToLastCity and onConnectionFailed.
					AppPreferences.setCountry(getActivity(), cityTemp.getCountry());
					AppPreferences.setCityCode(getActivity(), cityTemp.getCountry().getCode());
					AppPreferences.setCityId(getActivity(), cityTemp.getCountry().getId());
					AppPreferences.setCity(getActivity(), cityTemp);

					// The first flag of updateCityLabel is true only when the session has a user
					// hash.
					if (((HomeActivity) getActivity()).session.getUserHash() == null) {
						((HomeActivity) getActivity()).updateCityLabel(false, true);
					} else {
						((HomeActivity) getActivity()).updateCityLabel(true, true);
					}

					// The stored area id is reset to -1 except for the codes "ve", "mx", "pa" and
					// "ec".
					if (!((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("ec")) {
						AppPreferences.setAreaId(getActivity(), -1L);
					}

					((HomeActivity) getActivity()).drawerAdapter.notifyDataSetChanged();

					// SEARCH

					final String countrySearch = cityTemp.getCountry().getCode();
					AppPreferences.setCityCode(getActivity(), countrySearch);

					// Coordinates are overwritten with the current fix before being read back, so
					// coords and findNearestAddress both use lastLocation.
					AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));

					Pair<String, String> coords = AppPreferences.getCoordinates(getActivity());

					Address nearestAdress = findNearestAddress();

					if (nearestAdress != null) {

						AppPreferences.setAddress(getActivity(), nearestAdress);
						AppPreferences.setSearchRestosForMyAddresses(getActivity(), true);

						((HomeActivity) getActivity()).session.setHomeAddress(nearestAdress);

						AppPreferences.setAddressStep(getActivity().getApplicationContext(), "Auto Selected");

						// Client-server sessions search through ServerCitiesController with
						// homeFragment as the callback and a tag naming the source; others call
						// loadRestaurants directly.
						if (((HomeActivity) getActivity()).session.isClientServer()) {
							ServerCitiesController.getInstance().search((HomeActivity) getActivity(), null, nearestAdress.getLatitude(), nearestAdress.getLongitude(), cityTemp.getId(), cityTemp.getName(),
									"city_country_address", ((HomeActivity) getActivity()).homeFragment);
						} else {
							loadRestaurants(nearestAdress.getLatitude(), nearestAdress.getLongitude(), nearestAdress.getZipCode());
						}

					} else {

						// Without a nearby saved address the stored address is cleared and the
						// search uses the raw fix, tagged "city_country" instead of
						// "city_country_address".
						AppPreferences.setAddress(getActivity(), null);

						if (((HomeActivity) getActivity()).session.isClientServer()) {
							ServerCitiesController.getInstance().search((HomeActivity) getActivity(), null, coords.first(), coords.second(), cityTemp.getId(), cityTemp.getName(), "city_country", ((HomeActivity) getActivity()).homeFragment);
						} else {
							loadRestaurants(coords.first(), coords.second(), null);
						}
					}

					// The country dialog opens for the codes "mx", "ec", "co" and "pe", or when
					// the stored city code is in promotion.
					if (((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("mx")
							|| ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("ec")
							|| ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("co") || ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("pe")
							|| ((HomeActivity) getActivity()).session.isInPromotion(AppPreferences.getCityCode(getActivity()))) {

						if (((HomeActivity) getActivity()).errorDialog2 != null && ((HomeActivity) getActivity()).errorDialog2.isShowing()) {
							((HomeActivity) getActivity()).errorDialog2.dismiss();
						}

						((HomeActivity) getActivity()).showCountryDialog(((HomeActivity) getActivity()).session.getSelectedCountry().getCode());
					}

				} else {
					// The id matched no city in any available country, so the user has to pick
					// again.
					resetCountry();
				}

			} else {
				addressRequested = false;
				resetCountry();
			}
		}

		/**
		 * Returns the saved session location closest to the stored coordinates by haversine
		 * distance, or null. It also clears the session's home address when nothing qualifies.
		 */
		public Address findNearestAddress() {

			Address selectedAddress = null;
			// Only saved addresses closer than 500 to the stored coordinates qualify
			double minDistance = 501;

			Pair<String, String> coords = AppPreferences.getCoordinates(getActivity());

			if (coords != null) {

				try {

					String lat = coords.first();
					String lng = coords.second();

					for (int i = 0; i < ((HomeActivity) getActivity()).session.getMyLocations().size(); i++) {

						Address a = ((HomeActivity) getActivity()).session.getMyLocations().get(i);

						// Skips addresses with missing coordinates or with coordinates written as
						// "0.0" or "0".
						if (a.getLatitude() != null && a.getLongitude() != null && !a.getLatitude().equals("0.0") && !a.getLongitude().equals("0.0") && !a.getLatitude().equals("0") && !a.getLongitude().equals("0")) {

							double distance = GeoUtils.haversineDistance(Double.parseDouble(lat), Double.parseDouble(lng), Double.parseDouble(a.getLatitude()), Double.parseDouble(a.getLongitude()));

							// Example: distances 120, 480 and 600 give 120; 600 is beyond the
							// cutoff and never compared.
							if (distance <= 500) {
								if (minDistance > distance) {
									selectedAddress = ((HomeActivity) getActivity()).session.getMyLocations().get(i);
									minDistance = distance;
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Callers rely on this side effect: selectCity sets the home address itself only when
			// one is found.
			if (selectedAddress == null) {
				((HomeActivity) getActivity()).session.setHomeAddress(null);
			}

			return selectedAddress;
		}

		// Returns the last entry other than "Lima", or "Lima" when there is none
		private String resolveCityName(ArrayList<String> cities) {

			String cityName = "Lima";

			// Example: ["Lima", "A", "B"] yields "B", and an empty list yields "Lima".
			for (String city : cities) {
				if (!city.equals("Lima")) {
					cityName = city;
				}
			}

			return cityName;
		}

		// Set once the first location fix has been handled
		private boolean isDialogShown = false;
		/**
		 * Checkbox toggles from the list go straight to the favorite update.
		 */
		@Override
		public void onRestaurantChecked(Restaurant info, boolean checked) {
			setFavorite2(info, checked);
		}
		/**
		 * Records the task name, restaurant and requested state first, so they are kept even when
		 * no request is sent. If the last service call has expired, the app is re-initialized with
		 * no dialog instead of sending the update.
		 */
		private void setFavorite2(Restaurant info, boolean checked)
		{
			((HomeActivity)getActivity()).lastTaskName = "mTaskGetMyUpdateFavorite";
			this.favoriteRestaurant = info;
			this.favoriteActionPending = checked;

			if(AppPreferences.isLastServiceCallExpired(getContext()))
			{
				((HomeActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
			}
			else
			{
				// A new task is built per toggle, and its result goes to favoriteCallback.
				favoriteTask = new UpdateFavoriteTask(getActivity(), checked);
				favoriteTask.setCallback(favoriteCallback);
				favoriteTask.execute(this.favoriteRestaurant.getId());
			}
		}
		/**
		 * Clears locating. When Play services offers a resolution it is started with request code
		 * 23, whose result comes back through the activity. Otherwise the stored city is used, or
		 * the picker opens if none is stored.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {

			locating = false;


			if (result.hasResolution()) {
				try {

					int PLAY_SERVICES_RESOLUTION_REQUEST = 23;

					result.startResolutionForResult(getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			} else {

				// With no stored city, countryLoaded is marked before the picker opens.
				if(AppPreferences.getCity(getActivity()) == null) {
					countryLoaded = true;
					((HomeActivity) getActivity()).openSelectCity(true);
				}
				else{
					((HomeActivity) getActivity()).session.setSelectedCity(AppPreferences.getCity(getActivity()));
					((HomeActivity) getActivity()).session.setSelectedCountry(AppPreferences.getCity(getActivity()).getCountry());

					// Stored cities in the codes "mx", "ve", "pa" and "ec" go to openSelectCity2;
					// all others go to address search for that city.
					if (!((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("ec")) {
						((HomeActivity) getActivity()).openSearchByAddressAux(AppPreferences.getCity(getActivity()), null, true);
					} else {

						((HomeActivity) getActivity()).openSelectCity2(true);
					}
				}

			}
		}

		/**
		 * Clears the panel, progress layout and cancel button, disables navigation and shows the
		 * loader before checking providers. Any exception here falls back to the stored city.
		 */
		@Override
		public void onConnected(Bundle arg0) {

			try {

				if (((HomeActivity) getActivity()).overlayLayout.getVisibility() == View.VISIBLE) {
					((HomeActivity) getActivity()).setPanelVisibility(View.GONE);
				}

				((HomeActivity) getActivity()).progressLayout.setVisibility(View.GONE);
				((HomeActivity) getActivity()).setNavButtonsEnabled(false);

				((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);

				ListLoadingAnimator.getInstance().showLoader(getActivity(), ((HomeActivity) getActivity()).homeFragment, ((HomeActivity) getActivity()).robotoRegular, "onconnected");

				getListView().bringToFront();

				LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				// Either the network or the GPS provider counts as location being available.
				boolean enabledGPS = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || service.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// With no provider the list is hidden and the loader removed before the no-GPS
				// state is shown, so the two never overlap.
				if (!enabledGPS) {

					getListView().setVisibility(View.GONE);

					ListLoadingAnimator.getInstance().hideLoader(getActivity(), this, true, "onconnected");

					((HomeActivity)getActivity()).gpsOn = false;

					((HomeActivity) getActivity()).showNoGpsState();

				} else {

					// Marks locating and starts updates; locationTask is armed for
					// ApiConfig.timeoutMillis unless a chain deep link is pending.
					locating = true;

					startLocationUpdates();

					if (!((HomeActivity)getActivity()).chainDeepLinkPending) {
						locationHandler.postDelayed(locationTask, ApiConfig.timeoutMillis);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				fallbackToLastCity();
			}
		}

		/**
		 * A suspended connection is ignored, so no state is reset.
		 */
		@Override
		public void onConnectionSuspended(int cause) {

		}

		/**
		 * Synchronized and guarded by isDialogShown, so only the first fix is handled; later calls
		 * just cancel the pending locationTask.
		 */
		@Override
		public synchronized void onLocationFound(Location location) {

			((HomeActivity)getActivity()).gpsOn = true;

			if (isDialogShown) {
				locationHandler.removeCallbacks(locationTask);
				return;
			}

			locating = true;
			isDialogShown = true;

			locationHandler.removeCallbacks(locationTask);

			countryLoaded = false;
			lastLocation = location;
			((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
			((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);

			// A null fix falls back to the fused provider's last known location and its accuracy.
			float accuracy;
			if (location != null) {
				lastLocation = location;
				accuracy = location.getAccuracy();
			}else {
				lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

				accuracy = lastLocation.getAccuracy();
			}

			// Updates are stopped before deciding, so no second fix arrives while the flow
			// continues.
			gpsManager.stop();
			// A chain deep link with S2 criteria skips the accuracy check: the coordinates are
			// saved and restaurant groups load at once.
			if (((HomeActivity) getActivity()).session.getDeepLinkChain() != null && !((HomeActivity) getActivity()).session.getDeepLinkChain().equals("") && ((HomeActivity) getActivity()).session.isDeepLinkS2criteria()) {

				AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
				loadRestaurantGroups();

			} else {
				// Example: with a confirm limit of 100, accuracy 150 opens the map to confirm the
				// spot, while 40 goes to locateUser. A limit of 0 or an accuracy of -1 skips the
				// map.
				if (accuracy != -1 && ((HomeActivity) getActivity()).session.getConfirmMapLimit()
						!= 0 && accuracy
						>= ((HomeActivity) getActivity()).session.getConfirmMapLimit()) {

					// A copy of the imprecise fix is kept in currentLocation, and the activity
					// receives the fix as well.
					currentLocation = new Location("innacurateLocation");
					currentLocation.set(location);

					((HomeActivity) getActivity()).lastLocation = location;

					((HomeActivity) getActivity()).openOddCitiesMap();

				} else {
					Log.i(BaseActivity.logTag, "Location GPS Support" + location.getLatitude() + " " + location.getLongitude());
					locateUser();
				}
			}
		}

		/**
		 * Makes the same choice as onLocationFound but without the isDialogShown guard. Any
		 * exception is only logged, so the flow can stall without a fallback.
		 */
		@Override
		public void onLocationChanged(Location location) {

			try{
			((HomeActivity)getActivity()).gpsOn = true;
			((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
			((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);

			// Cancels the timeout first so locationTask cannot run after a fix has arrived.
			locationHandler.removeCallbacks(locationTask);
			countryLoaded = false;
			float accuracy;

			if (location != null) {
				lastLocation = location;
				accuracy = location.getAccuracy();
			}else {
				lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

				accuracy = lastLocation.getAccuracy();
			}

			if (googleApiClient.isConnected()) {
				stopLocationUpdates();
			}

			Log.i(BaseActivity.logTag, "Location" + location.getLatitude() + " " + location.getLongitude());

			stopLocationUpdates();

			Log.i(BaseActivity.logTag, "GPS END");

			if (((HomeActivity) getActivity()).session.getDeepLinkChain() != null && !((HomeActivity) getActivity()).session.getDeepLinkChain().equals("") && ((HomeActivity) getActivity()).session.isDeepLinkS2criteria()) {

				AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
				loadRestaurantGroups();
			}else {

				if (accuracy != -1 && ((HomeActivity) getActivity()).session.getConfirmMapLimit()
						!= 0 && accuracy
						>= ((HomeActivity) getActivity()).session.getConfirmMapLimit()) {

					currentLocation = new Location("innacurateLocation");
					currentLocation.set(location);
					((HomeActivity) getActivity()).lastLocation = location;
					((HomeActivity) getActivity()).openOddCitiesMap();
				} else {

					locateUser();
				}
			}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Used when location fails. Updates are stopped before the attachment check, so they halt
		 * even if the fragment has detached. It then restores the stored city, or opens the picker
		 * when none is stored.
		 */
		private void fallbackToLastCity() {
			countryLoaded = true;

			try {
				if (googleApiClient.isConnected()) {
					stopLocationUpdates();
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			if (getActivity() == null) {
				return;
			}

			if (AppPreferences.getCity(getActivity()) != null) {

				((HomeActivity) getActivity()).session.setSelectedCity(AppPreferences.getCity(getActivity()));
				((HomeActivity) getActivity()).session.setSelectedCountry(AppPreferences.getCity(getActivity()).getCountry());

				// The codes "mx", "ve", "pa" and "ec", or "uy" with a city other than
				// "Montevideo", go to openSelectCity2.
				if (((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("ec") || (((HomeActivity) getActivity()).session.returnCountryCode().equals("uy") && !((HomeActivity) getActivity()).session.getSelectedCity().getName().equals("Montevideo"))) {

					((HomeActivity) getActivity()).openSelectCity2(true);

				} else {
					// For "br" the selected country is passed to address search; other countries
					// pass null.
					if (((HomeActivity) getActivity()).session.getSelectedCountry() != null && ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("br")) {

						((HomeActivity) getActivity()).openSearchByAddressAux(AppPreferences.getCity(getActivity()), ((HomeActivity) getActivity()).session.getSelectedCountry(), true);
					} else {
						((HomeActivity) getActivity()).openSearchByAddressAux(AppPreferences.getCity(getActivity()), null, true);
					}
				}

			} else {
				((HomeActivity) getActivity()).openSelectCity(true);
			}
		}

		/**
		 * Runnable that plays the fade-in animation on one button, so the start can be posted to a
		 * Handler. The animation is loaded once when the runnable is built, and its listener
		 * callbacks do nothing.
		 */
		public class ButtonAnimator implements Runnable {

			private Button button;

			public ButtonAnimator(Button buttonTmp) {
				button = buttonTmp;
				buttonAnimation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_in);

				buttonAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
			}

			@Override
			public void run() {
				button.startAnimation(buttonAnimation);
			}
		}
	}
}

/*
 * Serves as the home screen, sending the user to secondary screens (addresses, stamps, address
 * search, city and delivery selection), each started with the current session as an extra and its
 * own request code so results can be told apart. routeStart picks the startup path: a deep-linked
 * restaurant or chain first, otherwise the stored search mode, and last a location lookup. logout
 * wipes stored credentials, session fields, social logins, cache and favorites, rebuilds the guest
 * drawer menu and then re-runs app initialization. The session, homeFragment and the flags
 * autoSelectCity, favoritesPending and categoryModeActive are shared by these paths.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.FilterConfiguration;
import com.privodex.services.core.JSONClient;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.CacheManager;
import com.privodex.utils.DialogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import unnamed.R;
import unnamed.ExperimentManager;
import unnamed.ListLoadingAnimator;
import unnamed.Listeners;
import unnamed.MenuListAdapter;

@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.ItemCallback
{
	/**
	 * Static, so it is shared by every instance; in the location branch of routeStart it chooses a
	 * timed requestLocation over startGpsUpdates.
	 */
	static boolean alternateFlow = false;

	TextView titleView;
	RestaurantListFragment homeFragment;
	public FilterConfiguration filterConfiguration;
	MenuListAdapter drawerAdapter;
	RelativeLayout progressLayout;
	private ListView drawerList2;

	/**
	 * When true, every search-mode branch of routeStart opens delivery selection instead of
	 * loading restaurants.
	 */
	public boolean autoSelectCity = false;

	/**
	 * Drawer entries used when the menu is rebuilt for a logged-out user.
	 */
	ArrayList<String> guestMenuItems = new ArrayList<String>();
	int orderCount = 0;
	int actionBarHeight = 0;

	/**
	 * When set, openSearchByAddressAux dismisses any open dialogs before leaving.
	 */
	boolean favoritesPending = false;

	/**
	 * While true, routeStart ignores both deep-link cases and takes the normal flow.
	 */
	boolean categoryModeActive = false;

	private void openMyAddresses()
	{
		Intent intent = new Intent(this, UserAddressesActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("go_to_my_addresses", true);
		startActivityForResult(intent, 11);
	}

	private void openStamps()
	{
		Intent intent = new Intent(this, UserStampsActivity.class);
		intent.putExtra("extra_session", session);
		startActivityForResult(intent, 110);
	}
	
	private void openSearchByCity(City city)
	{
		Intent intent = new Intent(this, SearchByAddressActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_city", city);
		startActivityForResult(intent, 12);
	}	

	private void openSearchByCountry(Country country)
	{
		Intent intent = new Intent(this, SearchByAddressActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_country", country);
		startActivityForResult(intent, 12);
	}
	
	/**
	 * The GPS error flag is both stored in preferences and sent as an extra, so the target screen
	 * can read it either way.
	 */
	private void openSelectCity2(boolean showGpsError)
	{
		Intent intent = new Intent(this, SelectCityActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_city", session.getSelectedCity());
		AppPreferences.setGpsErrorSelectCity(getApplicationContext(), showGpsError);
		intent.putExtra("gps_error_city_with_area", showGpsError);
		startActivityForResult(intent, 18);
	}

	/**
	 * Replaces this activity rather than waiting for a result: the city or country is written into
	 * the session before the session is added to the intent, so the extra carries them. If both
	 * are given, only extra_country is added; if both are null, extra_city is added as null.
	 */
	private void openSearchByAddressAux(City city, Country country, boolean go_to_gps_notification)
	{
		if(favoritesPending)
			DialogUtils.dismissDialogs();

		ListLoadingAnimator.getInstance().hideLoader(this, homeFragment, true, "goToSearchByAddressWhenGpsError");
		AppPreferences.setCameFromSearchAux(getApplicationContext(), true);
		Intent intent = new Intent(this, SearchByAddressActivityAux.class);

		// Estas flags evitan crear una nueva actividad
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (city != null)
		{
			session.setSelectedCity(city);
		}
		if (country != null)
		{
			session.setSelectedCountry(country);
		}
		intent.putExtra("extra_session", session);
		intent.putExtra("gps_notification", go_to_gps_notification);

		if (country != null)
		{
			intent.putExtra("extra_country", country);
		}
		else
		{
			intent.putExtra("extra_city", city);
		}

		startActivity(intent);
		finish();
	}

	private void openSelectDelivery()
	{
		Intent intent = new Intent(this, SelectDeliveryActivity.class);
		intent.putExtra("extra_session", session);
		startActivityForResult(intent, 121);
	}

	private void logout()
	{
		try
		{
			// Running search and deep-link tasks are cancelled first so they cannot deliver
			// results into the state cleared below.
			if (homeFragment != null && homeFragment.searchTask != null)
			{
				homeFragment.searchTask.cancel(true);
			}

			if (homeFragment.deepLinkTask != null)
			{
				homeFragment.deepLinkTask.cancel(true);
			}
			
			// The fragment is marked busy and the progress view hidden before its home state is
			// reset.
			homeFragment.isBusy = true;
			progressLayout.setVisibility(View.GONE);
			
			homeFragment.resetHomeState();
			
			AppPreferences.setApiToken(getApplicationContext(), null);
			AppPreferences.setUserHash(getApplicationContext(), "");
			AppPreferences.clearEnteredAddresses(getApplicationContext());
			AppPreferences.setUserPhoto(getApplicationContext(), "");
			AppPreferences.setAddress(getApplicationContext(), null);
			AppPreferences.setUserId(getApplicationContext(), 0L);
			// Experiments are re-initialized only after the user id has been reset to 0, so they
			// start from the logged-out identity.
			ExperimentManager.initExperiments(getApplicationContext());

			// JUGAR CON EL AREA DE BUSQUEDA
			if(AppPreferences.isSearchRestosForMyAddresses(getApplicationContext()))
				AppPreferences.resetSearchModeAndArea(getApplicationContext());

			try
			{
				// The avatar file is overwritten with a single zero byte instead of being deleted;
				// an IO error is only logged and logout goes on.
				FileOutputStream fos = openFileOutput("UserAvatar.png", Context.MODE_PRIVATE);
				fos.write(new byte[1]);
				fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			session.setUserHash(null);
			session.setUserMobile(null);
			session.setUserReceiveSMS(false);
			session.setAddress(null);
			session.setHomeAddress(null);
			session.setUserNickname("");
			session.getMyLocations().clear();
			session.setUserReceivesPushReviewReminder(false);
			session.setUserReceivesPushNewsletter(false);
			session.setUserReceivesNewsletter(false);
			session.setUserReceivesReviewReminder(false);
			session.setUserFacebookAutoShare(false);
			session.setUserOrderNotificationSMS(null);
			session.setUserReceivesPushOrderConfirmation(false);

			LoginManager.getInstance().logOut();
			
			AppPreferences.setTwitterLoggedIn(getApplicationContext(), false);
			AppPreferences.setTwitterOauthToken(getApplicationContext(), "");
			AppPreferences.setTwitterOauthTokenSecret(getApplicationContext(), "");

			CacheManager.getInstance(getApplicationContext()).clear();

			//Limpio Favoritos
			AppPreferences.setFavorites(getApplicationContext(), null);

			// The adapter may not exist yet; when it does, favorites are turned off and its items
			// cleared so the list shows nothing of the previous user.
			if (homeFragment.restaurantAdapter != null)
			{
				homeFragment.restaurantAdapter.setFavoritesEnabled(false);
				homeFragment.restaurantAdapter.clearItems();
				homeFragment.restaurantAdapter.notifyDataSetChanged();
			}

			updateCityLabel(false, true);
			// Rebuilt with the guest items and empty strings where user-specific values would go.
			drawerAdapter = new MenuListAdapter(this, guestMenuItems, "", "", orderCount, actionBarHeight, "", this, session.getPromoButtonText(), getString(R.string.stamps_label), session.isStampNew(), isLocationServiceEnabled(), session.getPromoButtonIcon(), robotoRegular);
			
			if (drawerList2 != null)
			{
				drawerList2.setAdapter(drawerAdapter);
			}

			setupFilterButtons();

			if(filterConfiguration != null)
				filterConfiguration.resetFilterConfiguration();

			// lastTaskName and the loader tag use the same name as the init call that follows.
			lastTaskName = "invokeAPPInit";
			ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "invokeAPPInit");
			// Reads back the user hash just set to the empty string, so initialization runs for a
			// guest and shows no dialog.
			super.initApplicationForUrl(AppPreferences.getUserHash(this), JSONClient.DialogType.NONE);
		}
		catch (Exception e)
		{
			// Any exception ends logout at that step; it is only logged and the remaining steps
			// are skipped.
			e.printStackTrace();
		}
	}

	private void routeStart()
	{
		// A pending search is cancelled before a new route is chosen.
		if(homeFragment != null && homeFragment.searchTask != null)
		{
			homeFragment.searchTask.cancel(true);
		}

		// solo para abrir
		if (session.getDeepLinkRestaurant() != null && !session.getDeepLinkRestaurant().equals("") && !categoryModeActive) // entro por el deep link de un resto
		{
			homeFragment.loadRestaurantByLink();
		}
		else if (session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("") && !session.isDeepLinkS2criteria() && !categoryModeActive)// entro por el deep link de un de grupo de restaurante
		{
			homeFragment.loadRestaurantGroups();
		}
		else // metodo normal
		{
			// The normal flow checks the stored mode in a fixed order: my addresses, then street,
			// then area, and last location.
			if(AppPreferences.isSearchRestosForMyAddresses(getApplicationContext()))
			{
				if(autoSelectCity)
					openSelectDelivery();
				else
					homeFragment.showHomeAddress();
			}
			else if(AppPreferences.isSearchRestosForStreet(getApplicationContext()))
			{
				if(autoSelectCity)
					openSelectDelivery();
				else
					homeFragment.showEnteredStreet();
			}
			else if(AppPreferences.isSearchRestosForArea(getApplicationContext()))
			{
				if(autoSelectCity)
					openSelectDelivery();
				else
				{
					homeFragment.resetHomeState();
					homeFragment.loadRestaurants("", "", null);
				}
			}
			else
			{
				// Earlier location updates are stopped before a new lookup starts or delivery
				// selection opens.
				homeFragment.stopLocationUpdates();

				if(autoSelectCity)
				{
					openSelectDelivery();
				}
				else
				{
					if(alternateFlow)
					{
						homeFragment.requestLocation(ApiConfig.timeoutMillis);
					}
					else
					{
						homeFragment.startGpsUpdates();
					}
				}
			}
		}
	}

	/**
	 * Maps a country code to a dialog id: "mx" gives 85; "co", "ec" or "pe" give 99; any other
	 * code shows nothing. countryCode must not be null, since equals is called on it.
	 */
	public void showCountryDialog(final String countryCode)
	{
		if(countryCode.equals("mx"))
		{
			showDialog(85);
		}
		else if(countryCode.equals("co") || countryCode.equals("ec") || countryCode.equals("pe"))
		{
			showDialog(99);
		}
	}
}

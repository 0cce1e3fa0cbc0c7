/*
 * Runs the home screen's navigation drawer: a tap on a drawer row is matched against localized
 * menu labels, and the activity opens the matching screen, dialog or chat. Nearly every branch
 * closes the drawer first and posts the real navigation 450 ms later on a Handler. The branches
 * read and update the shared session, and some write the pending-action preference. Most menu
 * branches also set listEnabled. The drawer listener uses listEnabled on close to decide whether
 * to re-enable the restaurant list, which it disables while the drawer is open.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;
import unnamed.ActivityScreenMapper;
import unnamed.AnalyticsTracker;
import unnamed.R;
import unnamed.GtmEventTracker;
import unnamed.Listeners;
import unnamed.MenuListAdapter;

@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.Listener {
	private com.google.android.gms.common.api.c apiClient;

	// Navigation Drawer
	private DrawerLayout drawerLayout;
	/**
	 * Kept in step with the drawer by DrawerToggleListener: true after onDrawerOpened and false
	 * after onDrawerClosed.
	 */
	public boolean drawerOpen = false;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Supplies the label string for the tapped position, which the click listener compares against
	 * menu strings.
	 */
	MenuListAdapter drawerAdapter;

	/**
	 * Its ListView is disabled while the drawer is open so taps can't reach the restaurant list
	 * underneath.
	 */
	RestaurantListFragment homeFragment;
	private boolean categoryChanged = false;

	/**
	 * When this is INVISIBLE at the moment the drawer opens, slideInPanel is called.
	 */
	RelativeLayout bannerContainer2;
	
	// Drawer list
	private ListView drawerList2;
	
	/**
	 * Set true by most menu branches just before the drawer closes, so onDrawerClosed leaves the
	 * restaurant list disabled while the chosen screen opens. The near-me and help branches leave
	 * it unchanged.
	 */
	public boolean listEnabled = false;


	/**
	 * Picks an action by comparing the tapped label with menu strings in a fixed else-if order;
	 * the first equal label wins. An unmatched label does nothing beyond the preference reset.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String action = drawerAdapter.getItem(position);
			// Every tap resets the pending action to "None". The city-dependent branches overwrite
			// it with a menu label only when no saved city exists.
			AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), "None");
			if(action.equals(getString(R.string.menu_near_me))) {
								
				// reset deep links
				session.setDeepLinkCategory(null);
				session.setDeepLinkRestaurant(null);	
				session.setDeepLinkChain(null);
				session.setDeepLinkDiscount(false);
				session.setDeepLinkS2criteria(false);				

				AnalyticsTracker.getInstance().trackGpsLocation(getApplicationContext());			
				drawerLayout.closeDrawers();	
				// The delay gives the drawer time to close before the next screen starts. The
				// Handler is created on the UI thread, so the Runnable also runs there.
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			searchByMyLocation(true);
		        		}
		        	}, 450L);
			}
			else if(action.equals(getString(R.string.menu_search_city))) {
				AnalyticsTracker.getInstance().trackManualLocation(getApplicationContext());
				listEnabled = true;
				drawerLayout.closeDrawers();	
				
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			// With no saved city, records the requested action and opens the city
		        			// picker instead. Otherwise the session is seeded from the saved city,
		        			// and its country, only if the session has no city yet, and the
		        			// session's city is then used.
		        			if(AppPreferences.getCity(getApplicationContext()) == null) {
		        				AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), getString(R.string.menu_search_city));
		        				openSelectCity(true);
		        			}
		        			else {
		        				if(session.getSelectedCity() == null) {
		        					session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
		        	    			session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
		        				}
		        				
		        				openSearchByCity(session.getSelectedCity());				
		        			}	
		        			
		        			
		        		}
		        	}, 450L);
			}
			else if(action.equals(getString(R.string.menu_browse_city)) || action.equals(getString(R.string.menu_browse_city_alt)) || action.equals(getString(R.string.menu_browse_restaurants)) || action.equals(getString(R.string.menu_browse_home)) || action.equals(getString(R.string.menu_browse_results))) {
				AnalyticsTracker.getInstance().trackManualLocation(getApplicationContext());
				listEnabled = true;
				drawerLayout.closeDrawers();				
				
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			if(AppPreferences.getCity(getApplicationContext()) == null) {
		        				AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), getString(R.string.menu_search_city));
		        				openSelectCity(true);
		        			}
		        			else {
		        				if(session.getSelectedCity() == null) {
		        					session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
		        	    			session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
		        				}
		        				
		        				openSelectCity2(false);
		        			}
		        		}
		        	}, 450L);
			}

			else if(action.equals(getString(R.string.menu_login_register))) {
				listEnabled = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			if(AppPreferences.getCity(getApplicationContext()) == null) {
		        				AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), getString(R.string.menu_login_register));
		        				openSelectCity(true);
		        			}
		        			else {
		        				if(session.getSelectedCity() == null) {
		        					session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
		        	    			session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
		        				}
		        				
		        				// Open Account Login/Register/Skip
		    					Intent i = new Intent(HomeActivity.this, UserLoginRegisterUserInterface.class);
		    					// The session travels as an extra. Request code 10 lets this login
		    					// result be told apart from the account screen's code 20.
		    					i.putExtra("extra_session", session);	
		    					i.putExtra("register_page", "Results");
		    					startActivityForResult(i, 10);			
		        			}	      			
		        		}
		        	}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_my_addresses))) {
				listEnabled = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			openMyAddresses();
		        		}
		        	}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_my_orders))) {
				listEnabled = true;
				drawerLayout.closeDrawers();	

				// For the country codes "co", "ec" and "pe", dialog 99 is shown at once while the
				// drawer closes, and the orders screen is not opened.
				if(session.returnCountryCode().equals("co") || session.returnCountryCode().equals("ec") || session.returnCountryCode().equals("pe")) {
					showDialog(99);
				}
				else {	
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							openUserOrders();
						}
					}, 450L);
				}
			}				
			else if(action.equals(getString(R.string.menu_favorites))) {
				listEnabled = true;
				drawerLayout.closeDrawers();	

				// This check needs a selected city with a country before reading the country code.
				// With no city or country, favorites always opens after the delay.
				if(session.getSelectedCity() != null && session.getSelectedCity().getCountry() != null && (session.returnCountryCode().equals("co") || session.returnCountryCode().equals("ec") || session.returnCountryCode().equals("pe"))) {
					showDialog(99);
				}
				else {	
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							openUserFavorites();
						}
					}, 450L);
				}
			}
			else if(action.equals(getString(R.string.menu_stamps))) {
				listEnabled = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			openStamps();
		        		}
		        	}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_my_account)) && getResources().getBoolean(R.bool.feed3)) {
				listEnabled = true;
				drawerLayout.closeDrawers();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(HomeActivity.this, UserAccountActivity.class);
						i.putExtra("extra_session", session);		
						startActivityForResult(i, 20);	
					}
				}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_chat))) {
				listEnabled = true;
				drawerLayout.closeDrawers();				
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			// A non-empty user hash selects the prefilled path. The nickname is
		        			// preferred as the visitor name, otherwise first name plus a space
		        			// plus last name is used. A missing mobile is sent as "".
		        			if(session.getUserHash() != null && !session.getUserHash().equals("")) {
		        				VisitorInfo vi = null;
		        				if(session.getUserNickname() != null && !session.getUserNickname().equals("")) {
		    						if(session.getUserMobile() != null && !session.getUserMobile().equals("")) {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber(session.getUserMobile())
		    							.email(session.getUserEmail())
		    							.name(session.getUserNickname())
		    							.build();
		    						}
		    						else {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber("")
		    							.email(session.getUserEmail())
		    							.name(session.getUserNickname())
		    							.build();
		    						}
		    					}
		    					else {
		    						if(session.getUserMobile() != null && !session.getUserMobile().equals("")) {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber(session.getUserMobile())
		    							.email(session.getUserEmail())
		    							.name(session.getUserName() + " " + session.getUserLastName())
		    							.build();	
		    						}
		    						else {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber("")
		    							.email(session.getUserEmail())
		    							.name(session.getUserName() + " " + session.getUserLastName())
		    							.build();
		    						}
		    					}

		    					// The chat screen is tracked before ZopimChat is configured and
		    					// started, on both the logged-in and guest paths.
		    					Pair<String, String> pair = ActivityScreenMapper.getScreenForActivity("ChatActivity");
		    					GtmEventTracker.getInstance().trackScreenOpened(getApplicationContext(), session, pair.first(), pair.second());
		    					
		    					ZopimChat.setVisitorInfo(vi);
		    					
		    					// All five pre-chat fields are required even when visitor info was
		    					// prefilled above.
		    					PreChatForm preChatForm = new PreChatForm.Builder()
		    					.name(PreChatForm.Field.REQUIRED)
		    					.email(PreChatForm.Field.REQUIRED)
		    					.phoneNumber(PreChatForm.Field.REQUIRED)
		    					.department(PreChatForm.Field.REQUIRED)
		    					.message(PreChatForm.Field.REQUIRED)
		    					.build();
		    					
		    					ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
		    					.preChatForm(preChatForm)
		    					.department(HomeActivity.this.getString(R.string.chat_department));
		    					
		    					ZopimChatActivity.startActivity(HomeActivity.this, config);
		        				
		        			}
		        			else {

		    					Pair<String, String> pair = ActivityScreenMapper.getScreenForActivity("ChatActivity");
		    					GtmEventTracker.getInstance().trackScreenOpened(getApplicationContext(), session, pair.first(), pair.second());	
		    					
		    					// Guests get an empty VisitorInfo in place of any earlier one.
		    					ZopimChat.setVisitorInfo(new VisitorInfo.Builder().build());
		    					
		    					PreChatForm preChatForm = new PreChatForm.Builder()
		    					.name(PreChatForm.Field.REQUIRED)
		    					.email(PreChatForm.Field.REQUIRED)
		    					.phoneNumber(PreChatForm.Field.REQUIRED)
		    					.department(PreChatForm.Field.REQUIRED)
		    					.message(PreChatForm.Field.REQUIRED)
		    					.build();
		    					
		    					ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
		    					.preChatForm(preChatForm)
		    					.department(HomeActivity.this.getString(R.string.chat_department));
		    					
		    					ZopimChatActivity.startActivity(HomeActivity.this, config);
		        			}
		        		}
		        	}, 450L);				
			}
			else if(action.equals(session.getPromoButtonText()) && !session.getPromoButtonText().equals("")) {
				listEnabled = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			// Open Promotions
		    				Intent i = new Intent(HomeActivity.this, PromotionsActivity.class);
		    				i.putExtra("extra_session", session);			
		    				startActivity(i);
		        		}
		        	}, 450L);				
			}	
			else if(action.equals(getString(R.string.menu_help))) {
				// Help does not set listEnabled, so the restaurant list is re-enabled when the
				// drawer closes, and dialog 62 is shown after the delay.
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		    				showDialog(62);
		        		}
		        	}, 450L);				
			}
		}
	}
	
	/**
	 * Forwards every drawer event to drawerToggle so the action-bar toggle stays in sync. It also
	 * adds the open/close side effects on drawerOpen, the list and the banner.
	 */
	public class DrawerToggleListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			drawerOpen = true;
			drawerToggle.onDrawerOpened(drawerView);	
			// Raises the drawer list above its siblings so it draws on top while open.
			drawerList2.bringToFront();
			
			if(homeFragment.getListView() != null) {
				homeFragment.getListView().setEnabled(false);
			}
			
			// A banner container still INVISIBLE at open time gets its slide-in here.
			if(bannerContainer2.getVisibility() == View.INVISIBLE) {
				slideInPanel();
			}
		}

		@Override
		public void onDrawerClosed(View view) {
			drawerOpen = false;
			drawerToggle.onDrawerClosed(view);
			// Re-enables the list only if no menu branch set listEnabled. Closing the drawer by
			// swipe, without a selection, restores it.
			if(!listEnabled && homeFragment.getListView() != null) {
				homeFragment.getListView().setEnabled(true);
			}
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// Passing the offset lets the toggle animate in proportion to how far the drawer is
			// open.
			drawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			drawerToggle.onDrawerStateChanged(newState);
		}
	}

}

/*
 * Shows the signed-in user's stamp cards as a list of restaurants, grouped by whether each
 * delivers to the saved coordinates. The activity takes a session and a pushed-stamp flag from
 * saved state or from the launching intent. When the flag is set it calls initApplication first,
 * and it builds its views only when onTrackingFinished runs. The nested fragment fetches stamps
 * with UserStampsTask. Its callback either fills the list or reveals the empty-state layout
 * through applyLoginResult and startTracking. lastTaskName, which the fragment writes, tells
 * onTrackingFinished whether to reload stamps or to build the views.
 */
package com.privodex.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.activities.swipefragments.SwipeListFragment;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.UserStampsResult;
import com.privodex.services.usermanager.UserStampsTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;

import java.util.ArrayList;

import unnamed.AppboyTracker;
import unnamed.R;
import unnamed.EventTracker;
import unnamed.RestaurantAdapter2;
import unnamed.RestaurantEntry;

public class UserStampsActivity extends BaseActivity {
	
    // layout elements
	LinearLayout stampsContainer;
	/**
	 * These views and stampsContainer belong to the empty-state layout. They are looked up only in
	 * initViews, so they stay null while a pushed stamp waits for initApplication to finish.
	 */
	ImageView logoImage;
	TextView titleText;
	TextView subtitleText;
	Button actionButton;
	ViewGroup fragmentContainer;
		
	FragmentManager fragmentManager;
	/**
	 * Set in initViews, either taken from the container or newly added. onTrackingFinished
	 * dereferences it, so it must exist before that path reloads stamps.
	 */
	StampsFragment stampsFragment;
	
	/**
	 * True when onCreate received saved state. initViews then looks up the existing fragment
	 * instead of adding another one.
	 */
	boolean restored = false;
	/**
	 * Written by the fragment's reloadStamps: true for a pull-to-refresh and false for any other
	 * load.
	 */
	boolean refreshing = false;
	/**
	 * Comes from the pushed_stamp extra. On a first start it delays view setup until
	 * initApplication finishes, and it changes how Up and Back behave.
	 */
	boolean pushedStamp = false;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(R.layout.activity_user_stamps);
		
		fragmentContainer = (ViewGroup) findViewById(R.id.user_stamps_fragment_container);
		
		Intent activityIntent = getIntent();
		// Saved state takes priority over the intent, so a recreated activity keeps the session
		// and flag it already had.
		if (bundle != null) {
			session = (Session) bundle.getSerializable("extra_session");
			pushedStamp = bundle.getBoolean("pushed_stamp", false);
			restored = true;
		} else {
			session = (Session) activityIntent.getSerializableExtra("extra_session");
			pushedStamp = activityIntent.getBooleanExtra("pushed_stamp", false);
		}
		
		// With a pushed stamp the app is initialised first, and initViews runs later from
		// onTrackingFinished. A recreated screen gets its views at once, as its restored fragment
		// loads the stamps straight away.
		if (pushedStamp && !restored) {
			initApplication();
		} else {
			initViews();
		}
	}

	@Override
	public void onTrackingFinished() {
		// loadStamps sets lastTaskName to mUserStampsTask before it may call initApplication. A
		// finished initialisation for that task therefore reloads the list rather than rebuilding
		// the views.
		if (lastTaskName.equals("mUserStampsTask")) {
			stampsFragment.reloadStamps(false);
		} else {
			initViews();
		}
	}
	
	private void initViews() {
		setupCustomActionBar(getString(R.string.user_stamps_title), false, fragmentContainer, false);
		
		stampsContainer = (LinearLayout) findViewById(R.id.user_stamps_empty_layout);
		logoImage = (ImageView) findViewById(R.id.user_stamps_empty_image);
		titleText = (TextView) findViewById(R.id.user_stamps_empty_title);
		subtitleText = (TextView) findViewById(R.id.user_stamps_empty_subtitle);
		actionButton = (Button) findViewById(R.id.user_stamps_empty_button);
		
		titleText.setTypeface(robotoMedium);
		subtitleText.setTypeface(robotoRegular);
		actionButton.setTypeface(robotoRegular);
		
		titleText.setText(getString(R.string.user_stamps_empty_title));
		subtitleText.setText(getString(R.string.user_stamps_empty_subtitle));
		actionButton.setText(getString(R.string.user_stamps_empty_button));
		
		fragmentManager = getSupportFragmentManager();
		// After a restore the fragment manager already holds the fragment, so adding a new one
		// here would put a second copy in the container.
		if ((fragmentManager.findFragmentById(android.R.id.content) != null) || (restored)) {
			stampsFragment = (StampsFragment) fragmentManager.findFragmentById(R.id.user_stamps_fragment_container);
		} else {
			stampsFragment = new StampsFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.user_stamps_fragment_container, stampsFragment);
			transaction.commit();
		}
	}
	
    @Override  
    protected void onSaveInstanceState(Bundle bundle) {
	    super.onSaveInstanceState(bundle);
	    bundle.putSerializable("extra_session", session);
	    // The key matches the one onCreate reads back with getBoolean.
	    bundle.putSerializable("pushed_stamp", pushedStamp);
    } 
    
    /**
     * Has the public, single-View signature that a layout onClick attribute requires. It simply
     * closes the screen.
     */
    public void onUserStampsClick(View v) {
    	finish();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
					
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
        // Only replaces the stored intent. session and pushedStamp keep the values read in
        // onCreate.
        setIntent(intent);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch(item.getItemId()) {
		case android.R.id.home:
			// When the screen was opened for a pushed stamp, Up starts HomeActivity with the same
			// session and then finishes. Otherwise Up only finishes.
			if (pushedStamp) {
				Intent intent = new Intent(this, HomeActivity.class);
				intent.putExtra("extra_session", session);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
	
	@Override
	public void onBackPressed() {
		// For a pushed stamp, Back sends the whole task to the background instead of finishing
		// this screen.
		if (pushedStamp ) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The fragment calls this when the stamps list is empty, which reveals the empty-state layout.
	 */
	public void applyLoginResult() {
			stampsContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The fragment calls this when stamps exist, which hides the empty-state layout so the list
	 * shows.
	 */
	public void startTracking() {
		stampsContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Swipe-to-refresh list that loads the stamps and builds the grouped entries. It reaches the
	 * session, typefaces and other activity fields by casting getActivity() to UserStampsActivity,
	 * so it only works inside that activity.
	 */
	public static class StampsFragment extends SwipeListFragment {

	    // task that loads the user's stamps
	    UserStampsTask stampsTask;
	    ArrayList<Restaurant> restaurants;
	    String latitude;
	    String longitude;
	    Restaurant selectedRestaurant;
	    
	    // custom adapter
	    private RestaurantAdapter2 adapter;
	    /**
	     * The adapter is built over this same list. reloadStamps clears it, and handleResult
	     * appends header and restaurant entries to it.
	     */
	    private ArrayList<RestaurantEntry> items;
	
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			registerForContextMenu(getListView());
			setHasOptionsMenu(false);
			setListShown(true);
			getListView().setDividerHeight(0);
			getListView().setDivider(getActivity().getResources().getDrawable(R.color.list_divider));
			getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_selector));
			getListView().setCacheColorHint(getActivity().getResources().getColor(R.color.list_divider));
			getListView().setBackgroundColor(getActivity().getResources().getColor(R.color.list_background));
			getListView().setScrollingCacheEnabled(false); 
			getListView().setVerticalScrollBarEnabled(false);
		
			// The overscroll calls are applied only above API level 8.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
				getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
				getListView().setOverscrollHeader(null);
				getListView().setOverscrollFooter(null);
			}
		
			// Bottom padding of 10 dp converted to pixels with the activity's density; for
			// example, a density of 2.0 gives 20 px.
			int padding = (int) (10*((UserStampsActivity)getActivity()).displayMetrics.density);
			getListView().setPadding(0, 0, 0, padding);
			getListView().setVerticalFadingEdgeEnabled(false);
			getListView().setSmoothScrollbarEnabled(true);
			
			reloadStamps(false);
			
			setColorSchemeResources(R.color.swipe_refresh_first, R.color.list_background, R.color.list_background, R.color.swipe_refresh_last);
			setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The swipe spinner is stopped at once, and the reload passes true to mark
					// this load as a refresh.
					setRefreshing(false);
					reloadStamps(true);
				}
			});
		}
		
		/**
		 * Empties the adapter and the entry list before each fetch, then reads the saved
		 * coordinates. With no saved coordinates it passes empty strings. Any exception is printed
		 * and swallowed, which leaves the list empty.
		 */
		public void reloadStamps(boolean refreshing) {
			((UserStampsActivity)getActivity()).refreshing = refreshing;
			try {
				if (adapter != null) {
					adapter.clear();
				}
				if (items != null) {
					items.clear();
				}
				Pair<String, String> coordinates = AppPreferences.getCoordinates(getActivity());
				if (coordinates == null) {
					loadStamps("", "");
				} else {
					loadStamps(coordinates.getFirst(), coordinates.getSecond());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Setting lastTaskName first lets onTrackingFinished repeat the reload after an expired
		 * call forces initApplication.
		 */
		public void loadStamps(String latitude, String longitude) {
			((UserStampsActivity)getActivity()).lastTaskName = "mUserStampsTask";			
			// reinitialize the application if the last service call expired
			if (AppPreferences.isLastServiceCallExpired(getActivity())) {
				((UserStampsActivity)getActivity()).initApplication();
			} else {
				// The fields keep the coordinates as given. Only the local parameters are replaced
				// with zeros below.
				this.latitude = latitude;
				this.longitude = longitude;		
				LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				// Without a network location provider, or without a selected city, the request is
				// sent with the coordinates 0 and 0.
				if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || ((UserStampsActivity)getActivity()).session.getSelectedCity() == null) {
					latitude = "0";
					longitude = "0";
				}
				// A new task is created for every load and wired to the shared stampsCallback. It
				// is started with the trimmed latitude, the trimmed longitude and the session's
				// country id.
				stampsTask = new UserStampsTask(getActivity(), JSONClient.DialogType.NORMAL);
				stampsTask.setCallback(stampsCallback);
				// load the user's stamps
				stampsTask.execute(latitude.trim(), longitude.trim(), ((UserStampsActivity)getActivity()).session.returnCountryId());
			}
		}
		
		/**
		 * The adapter is bound to items, so it shows whatever that list holds. The four list
		 * labels and the four Roboto typefaces come from the activity.
		 */
		private void createAdapter() {
			adapter = new RestaurantAdapter2(getActivity(), items, 
					getString(R.string.user_stamps_list_delivers), getString(R.string.user_stamps_list_not_delivers), getString(R.string.user_stamps_list_stamps),
					getString(R.string.user_stamps_list_completed),
					((UserStampsActivity)getActivity()).robotoLight, ((UserStampsActivity)getActivity()).robotoRegular, ((UserStampsActivity)getActivity()).robotoMedium, ((UserStampsActivity)getActivity()).robotoBold);
		}
		
	    @Override
	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	// Header entries are marked selected, so taps on them are ignored and only restaurant
	    	// rows open details.
	    	RestaurantEntry entry = adapter.getRestaurant(position);
	    	if (!entry.getSelected()) {
	    		selectedRestaurant = entry.getRestaurant();
	    		openRestaurant(selectedRestaurant);
	    	}
	    }
	    
	    public void openRestaurant(Restaurant restaurant) {
			// The view is logged to Appboy only when that preference is on. The detail screen is
			// then started with request code 8.
			if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext())) {
				AppboyTracker.getInstance().logRestaurantViewed(getActivity(), restaurant);
			}
			Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class);
			intent.putExtra("extra_session", ((UserStampsActivity)getActivity()).session);
			intent.putExtra("extra_restaurant", restaurant);
			startActivityForResult(intent, 8);
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// When the list view goes away, the pending task is cancelled and its dialog is
			// closed.
			if (stampsTask != null) {
				stampsTask.cancelDialog();
				stampsTask.cancel(true);
			}
		}
		
		private ServiceTaskCallback<UserStampsResult> stampsCallback = new ServiceTaskCallback<UserStampsResult>() {

		    @Override
		    public void onSuccess(UserStampsResult result) {        	
					handleResult(result);
		    }
		    
		    public void handleResult(UserStampsResult result) {
		    	// A result with responseCode 0 only logs GetUserStamps. Any other result is read
		    	// for its restaurants and drives the list.
		    	if (result != null && result.responseCode == 0) {
		    		((UserStampsActivity)getActivity()).logEvent("GetUserStamps", "");
		    	} else {
		    		restaurants = result.getRestaurantsStamps();
		    		// An empty restaurant list shows the empty-state layout and clears hasItems.
		    		if (restaurants.isEmpty()) {
		    			((UserStampsActivity)getActivity()).applyLoginResult();
		    			hasItems = false;
		    		} else {
		    			hasItems = true;
		    			((UserStampsActivity)getActivity()).startTracking();
		    			// create and reference the list of elements
		            	if (items== null) {
		            		items = new ArrayList<RestaurantEntry>();
		            	}
		            	
		            	// showDeliveryNo ends up true only when no restaurant delivers, and that
		            	// makes the adapter compact.
		            	boolean showDeliveryNo = false;
		            	
		    			// count the restaurants that deliver to the coordinates
		    			int deliverCount = 0;
		            	for (Restaurant r : restaurants) {
		            		if (r.isDeliversToCoordinates()) {
		            			deliverCount++;
		            		}
		            	}
		            	
			            // only show the "delivers" header if there are such restaurants
		            	if (deliverCount > 0) {
		            		RestaurantEntry delivery = new RestaurantEntry(null);
		            		delivery.setPosition(deliverCount);
		            		delivery.setNote("delivers");
		            		delivery.setSelected(true);
		            		items.add(delivery);		            
		            		
		            		for (Restaurant r : restaurants) {
		            			if ((r.isDeliversToCoordinates()) && (r.getStamps() != null)) {
		            				items.add(new RestaurantEntry(r));
		            			}
		            		}
		            		
		            		showDeliveryNo = false;
		            	} else {
		            		showDeliveryNo = true;
		            	}
		            	
		            	int nonDeliverCount = 0;
		            	for (Restaurant r: restaurants) {
		            		if (!r.isDeliversToCoordinates()) {
		            			nonDeliverCount++;
		            		}
		            	}
		            	
		            	// The second group is built the same way, with the not_delivers note.
		            	if (nonDeliverCount > 0) {
		            		RestaurantEntry notDelivery = new RestaurantEntry(null);
		            		notDelivery.setPosition(nonDeliverCount);
		            		notDelivery.setNote("not_delivers");
		            		notDelivery.setSelected(true);
		            		items.add(notDelivery);
		            		
		                	for (Restaurant r: restaurants) {
		                		if (!r.isDeliversToCoordinates() && r.getStamps() != null) {
		                			items.add(new RestaurantEntry(r));
		                		}
		                	}
		            	}
		            	
		    			// The first result creates the adapter over items. Later results hand the
		    			// refilled list to setRestaurants.
		    			if (adapter == null) {
		    				createAdapter();
		    			} else {
		    				adapter.setRestaurants(items);
		    			}
		    			if (showDeliveryNo) {
		    				adapter.setCompact(true);
		    			}
		    			
		    			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		    	    	// Without a network location provider the adapter is marked inactive.
		    	    	if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		    	    		adapter.setActive(false);
		    	    	}
		    			
		            	setListAdapter(adapter);
		            	
		            	// track the amplitude event
		                if (AppPreferences.isAmplitudeEnabled(getActivity())) {
		                	EventTracker.getInstance().trackStampPage(((UserStampsActivity)getActivity()).session, 1, 1, getContext());
		                }
		                
		                // Raised above its sibling views and made visible so the list appears in
		                // place of the empty-state layout.
		                getListView().bringToFront();
						getListView().setVisibility(View.VISIBLE);
		    		}
		    	}
		    }
		
		    @Override
		    public void onFail() {
		    	try {
		    		// Shows the activity's managed dialog with id 59. Any exception is printed and
		    		// dropped.
		    		getActivity().showDialog(59);
		    	} catch(Exception ex) {
		    		ex.printStackTrace();
		    	}
		    }
		
		    // lastTaskName still names the stamps task at this point, so if onTrackingFinished
		    // runs after this initialisation it reloads the stamps.
		    @Override
		    public void onRefreshToken() {
		        ((UserStampsActivity)getActivity()).initApplication();
		    }
		};
	}
}

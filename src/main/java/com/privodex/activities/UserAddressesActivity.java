/*
 * Shows the user's saved addresses as rows built at runtime and lets the user pick one, which is
 * either returned to the caller or carried on to checkout or notifications. In list-management
 * mode the rows get checkboxes for editing and deleting several addresses at once. The session and
 * restaurant come in as intent extras, are replaced by the copies each child activity sends back,
 * and are put into every outgoing intent and result. With a restaurant present, a pick passes
 * country-specific checks (area match, CEP form, or server coordinate validation ending in
 * onCoordinatesValidated) before finishWithAddress. Without one, the pick becomes the home address
 * and finishWithHomeAddress ends the screen. Service calls that find the last call expired run
 * initApplication, and onTrackingFinished then replays the call named by lastTaskName.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.privodex.model.Address;
import com.privodex.model.Area;
import com.privodex.model.City;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.Street;
import com.privodex.services.core.JSONClient.DialogType;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.countrymanager.GetCitiesResult;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.services.locations.BrCepTask;
import com.privodex.services.restaurantmanager.ValidateCoordinatesResult;
import com.privodex.services.usermanager.DeleteAddressResult;
import com.privodex.services.usermanager.DeleteAddressTask;
import com.privodex.services.usermanager.GetSavedAddressResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.GeoUtils;
import com.privodex.utils.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import unnamed.AnalyticsTracker;
import unnamed.R;
import unnamed.AppboyTracker;

/**
 * Uses inherited state and helpers that are not declared here: session, restaurant, calendar,
 * actionBar, the fonts, dialogMessage, lastTaskName, validateCoordinates, and the dialogs other
 * than 64, 65 and 66, which onCreateDialog passes to the superclass.
 */
public class UserAddressesActivity extends BaseActivity {

	/**
	 * Vertical list that receives one row and one divider view per address on every fill.
	 */
	private LinearLayout addressesList;
	/**
	 * Shown once at least one row exists; its window token is also what hideKeyboard uses.
	 */
	private Button continueButton;
	/**
	 * Shown for any checked selection; the second button appears only when exactly one row is
	 * checked.
	 */
	private ImageButton firstActionButton;
	private ImageButton secondActionButton;
	/**
	 * Holds the action buttons; resetActionBar hides it again when nothing is checked.
	 */
	private LinearLayout actionsContainer;
	/**
	 * Hidden whenever the empty-state icon, title and message are shown in its place.
	 */
	private LinearLayout addressesContainer;

	/**
	 * Visible only together with both action buttons, which means exactly one checked row.
	 */
	private View actionsDivider;

	/**
	 * Passed to setupCustomActionBar and used as the inflate parent for rows, without attaching
	 * them to it.
	 */
	ViewGroup					contentContainer;
	
	/**
	 * Empty-state views are shown when no city or country is selected, when the fetched list is
	 * empty, or when deleting removes the last address.
	 */
	private ImageView emptyIcon;
	private TextView emptyTitle;
	private TextView emptyMessage;
	
	/**
	 * Row tapped most recently; its Integer tag is the index of its address in
	 * session.getMyLocations().
	 */
	RelativeLayout				selectedLayout;
	/**
	 * Row whose address equals session.getAddress() in the latest fill; after the add/edit form
	 * returns, it is clicked so that the flow continues with that address.
	 */
	RelativeLayout				currentAddressLayout;
	/**
	 * Row whose address equals originalAddress; the out-of-area and undeliverable paths highlight
	 * it again and put originalAddress back into the session.
	 */
	RelativeLayout				savedAddressLayout;
	
	/**
	 * Address of the latest validation request, kept so that onTrackingFinished can send it again
	 * after initApplication.
	 */
	Address						pendingAddress;
	/**
	 * Address picked in the restaurant flow; finishWithAddress puts it into the session unless
	 * nearbyAddress takes precedence, and goToHome stores it as the home address.
	 */
	Address						selectedAddress;
	/**
	 * Address picked when there is no restaurant; saveAreaId reads its area, and the map result
	 * writes coordinates into it.
	 */
	private Address				chosenAddress;
	/**
	 * Session address captured in onCreate in return mode; picking an address equal to it skips
	 * every check and finishes straight away.
	 */
	private Address				originalAddress;
	
	/**
	 * Return mode: the pick goes back to the caller with RESULT_OK instead of opening checkout,
	 * and leaving with the back key requires a selection.
	 */
	private boolean				hasToReturnAddress;
	/**
	 * Number of checked rows, counted apart from selectedPositions; it drives the action buttons
	 * and the title.
	 */
	private int					selectedCount			= 0;
	/**
	 * Integer tags of the checked rows; the delete button sorts it in descending order, and the
	 * edit and delete handlers read it.
	 */
	ArrayList<Integer>			selectedPositions 		= new ArrayList<Integer>();
	/**
	 * Every row created, searched by tag when clearing highlights, editing and animating
	 * deletions.
	 */
	ArrayList<RelativeLayout>	addressLayouts 			= new ArrayList<RelativeLayout>();
	/**
	 * Set when a row is accepted or preselected; onBackPressed in return mode shows a prompt
	 * instead of leaving while it is false.
	 */
	private boolean				addressSelected 		= false;
	/**
	 * Management mode: rows get checkboxes, and an empty session list triggers a fetch of saved
	 * addresses from the server.
	 */
	boolean 					goToMyAddresses			= false;
	/**
	 * Enables the offer of a saved address near the current location; it is also forwarded to the
	 * add-address form.
	 */
	boolean						cameFromCart			= false;
	/**
	 * Saved address found near the current location and offered in dialog 66; while non-null,
	 * finishWithAddress outside return mode stores it instead of selectedAddress.
	 */
	Address 					nearbyAddress			= null;
	/**
	 * Area of the picked address that matched one of the restaurant's areas; its id and name are
	 * saved to preferences.
	 */
	Area						selectedArea			= null;
	
	/**
	 * Saber se cancela a tela e nao modificar nada na sessao.
	 */
	boolean						bypassChangeCheck 		= false;
	/**
	 * When true, an accepted pick opens the notifications screen (request 117) instead of checkout
	 * (request 6).
	 */
	boolean						applyNotificationsFlow 	= false;
	/**
	 * Set during a fill when any row equals the session address; an out-of-area rejection then
	 * reverts or clears that session address.
	 */
	boolean						currentAddressFound 	= false;

	/**
	 * Row animations still running in a delete; the last one to end posts deleteAddressRunnable.
	 */
	int							pendingAnimations 		= 0;
	/**
	 * Posted 50 ms after the last delete animation ends, so the request goes out after the rows
	 * are hidden.
	 */
	final Runnable				deleteAddressRunnable 	= new Runnable()
														{	public void run() {deleteSelectedAddresses();	}};
	/*
	 * Service Task 
	 */
	private DeleteAddressTask	deleteAddressTask;
	/**
	 * Each task field is cancelled, along with its dialog, in onDestroy if it was created.
	 */
	private GetSavedAddressTask getSavedAddressTask;
	private BrCepTask			brCepTask;
	private GetCitiesTask		getCitiesTask;
	/**
	 * Set when a deleted address was both the session home address and the one stored in
	 * preferences; it is reported back by finishWithCancel and kept across recreation.
	 */
	boolean 					homeAddressDeleted 		= false;
	
	/**
	 * Builds the screen, reads the mode flags, restores or receives the session, fills the rows,
	 * then chooses between the fetch, the empty state and the nearby-address offer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.user_addresses);

		contentContainer = (ViewGroup) findViewById(R.id.content_container);

		continueButton = (Button) findViewById(R.id.continue_button);
		continueButton.setTypeface(robotoMedium);
		
		this.firstActionButton = (ImageButton) findViewById(R.id.first_action_button);
		this.secondActionButton = (ImageButton) findViewById(R.id.second_action_button);

		this.addressesContainer = (LinearLayout) findViewById(R.id.addresses_container);
		this.actionsContainer = (LinearLayout) findViewById(R.id.actions_container);
		this.actionsDivider = findViewById(R.id.actions_divider);
		
		emptyIcon = (ImageView) findViewById(R.id.empty_icon);
		emptyTitle = (TextView) findViewById(R.id.empty_title); 
		emptyTitle.setTypeface(robotoMedium);
		emptyMessage = (TextView) findViewById(R.id.empty_message);
		emptyMessage.setTypeface(robotoLight);

		// displayMetrics sizes the 1 dp dividers and 8 dp margins in populateAddresses.
		displayMetrics = this.getResources().getDisplayMetrics();
		setupCustomActionBar(getString(R.string.my_addresses), false, contentContainer, false);
		
		this.addressesList = ((LinearLayout) findViewById(R.id.addresses_list));

		// Get extras from calling activity
		Intent extras = getIntent();
		// Mode flags are read once here; onNewIntent replaces the intent but does not read these
		// values again.
		hasToReturnAddress = extras.getBooleanExtra("has_to_return_address", false);
		goToMyAddresses = extras.getBooleanExtra("go_to_my_addresses", false);
		cameFromCart = extras.getBooleanExtra("came_from_cart", false);
		applyNotificationsFlow = extras.getBooleanExtra("apply_notifications_flow", false);
		
		// After recreation, the session, restaurant and timeout calendar come from the saved
		// bundle rather than the intent, and applyLoginResult may leave at once if the timeout has
		// passed.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
			homeAddressDeleted = savedInstanceState.getBoolean("homeAddressDeleted");
			calendar = (Calendar)savedInstanceState.getSerializable("calendar_timeout");
			applyLoginResult();
		} else {
			restaurant 	= (Restaurant) extras.getSerializableExtra("extra_restaurant");
			session 	= (Session) extras.getSerializableExtra("extra_session");
			// Fresh start: the timeout is measured from now.
			calendar = Calendar.getInstance();
		}
		
		// Captured before any pick changes session.getAddress(), so later picks can be compared
		// with the address the caller started with.
		if(hasToReturnAddress){
			originalAddress = session.getAddress();
		}
		
		final String validationMessage = extras.getStringExtra("validation_message");
		
		// Rows must exist before the checks below, since they set currentAddressLayout,
		// savedAddressLayout and currentAddressFound.
		populateAddresses(session.getMyLocations());
		if(validationMessage != null){
        	dialogMessage = validationMessage;
			// Dialog 60 is used after dialogMessage has been set, here with the caller's
			// validation text.
			showDialog(60);
		}
		
		/**
		 * Exibe a lista de enderecos
		 */
		if(session.getMyLocations().size() == 0 && goToMyAddresses){
			// In management mode with nothing in the session, the addresses are fetched;
			// handleSavedAddresses fills the rows when they arrive.
			loadSavedAddresses(); 
		}else{
			// With neither a city nor a country selected, only the empty state is shown.
			if(session.getSelectedCity() == null && session.getSelectedCountry() == null){
				emptyIcon.setVisibility(View.VISIBLE);
				emptyTitle.setVisibility(View.VISIBLE);
				emptyMessage.setVisibility(View.VISIBLE);
				addressesContainer.setVisibility(View.GONE);
			} else {
				// The nearby offer applies only when the screen was opened from the cart, the
				// restaurant was not picked from favorites, and the search used the current
				// location or a street.
				if(cameFromCart && !AppPreferences.getSelectedRestoFromFavorites(getApplicationContext())){
					if (AppPreferences.isSearchRestosForCurrentLocation(getApplicationContext()) || AppPreferences.isSearchRestosForStreet(getApplicationContext())){
						nearbyAddress = findNearbyAddress();
						// Dialog 66 builds its message from the street and door number, so an
						// address missing either is dropped rather than offered.
						if(nearbyAddress != null && nearbyAddress.getStreet() != null && nearbyAddress.getDoorNumber() != null){
							showDialog(66);
						} else {
							nearbyAddress = null;
						}
					}
				}
				addressesContainer.setVisibility(View.VISIBLE);
			}
		}
		
        // Define se precisa adicionar o CEP
        if(extras.getBooleanExtra("need_to_add_cep", false)){
        	// selectedAddress is set so that the request 97 result can revalidate the same address
        	// after the CEP has been entered.
        	this.selectedAddress = session.getHomeAddress();
        	Intent intent = new Intent(getApplicationContext(), CreateModifyAddressActivity.class);
        	intent.putExtra("extra_address", session.getHomeAddress());
    		intent.putExtra("extra_session", session);
    		intent.putExtra("extra_restaurant", restaurant);
    		intent.putExtra("need_to_add_cep", true);
    		intent.putExtra("apply_notifications_flow", applyNotificationsFlow);
    		startActivityForResult(intent, 97);
        }
        
        // Cities are fetched on every creation; the no-restaurant pick path looks the address's
        // city up in session.getCitiesFromCountry().
        getCitiesTask = new GetCitiesTask(this, DialogType.NORMAL);
		getCitiesTask.setCallback(getCitiesCallback);
		getCitiesTask.execute(session.returnCountryId());
	}

	/**
	 * Leaves the screen through onBackPressed if the cart has items and at least
	 * ApiConfig.timeRestrictionMinuters minutes have passed since calendar; otherwise restarts the
	 * clock. For example, a value of 30 converts to 1,800,000 ms, so a calendar set 31 minutes ago
	 * (1,860,000 ms) triggers the exit.
	 */
	public void applyLoginResult(){
		Calendar calendarNow = Calendar.getInstance();
    	long restrictionMinutes = TimeUnit.MILLISECONDS.convert(ApiConfig.timeRestrictionMinuters, TimeUnit.MINUTES);
    	if((calendarNow.getTime().getTime() - calendar.getTime().getTime())>=restrictionMinutes && session.getCart()!= null && session.getCart().cartItemsQuantity() > 0){
        	onBackPressed();
        } else {
        	calendar = Calendar.getInstance();
        }
	}
	
	/**
	 * Returns the saved address closest to the current point, but only within a distance of 1000
	 * as returned by haversineDistance, or null. For distances 1200, 800 and 300, the first is
	 * rejected, 800 becomes the best, and 300 replaces it.
	 */
	public Address findNearbyAddress() {
		Address out = null;
		// Starts just above the 1000 limit, so the first address within range is always accepted.
		double afDist = 1001;
		Pair<String, String> savedCoordinates = AppPreferences.getCoordinates(getApplicationContext());
		Street streetEntry = this.session.getEnteredStreet();
		
		try{
			// && binds tighter than ||, so this reads as "saved coordinates are nonzero" or "a
			// street was entered".
			if (savedCoordinates != null && !savedCoordinates.getFirst().equals("0") && !savedCoordinates.getSecond().equals("0")
					&& !savedCoordinates.getFirst().equals("0.0") && !savedCoordinates.getSecond().equals("0.0") || streetEntry != null) {

				String latitudeCurrent = "0.0";
				String longitudeCurrent = "0.0";

				// An entered street takes precedence; saved coordinates are used only when the
				// session has neither an entered street nor an address. Otherwise the point stays
				// at 0.0, 0.0.
				if (streetEntry != null) {
					latitudeCurrent = streetEntry.getLatitude();
					longitudeCurrent = streetEntry.getLongitude();
				} else if (savedCoordinates != null && this.session.getEnteredStreet() == null && this.session.getAddress() == null) {
					latitudeCurrent = savedCoordinates.getFirst();
					longitudeCurrent = savedCoordinates.getSecond();
				}

				for (int i = 0; i < session.getMyLocations().size(); i++) {
					Address curAddress = session.getMyLocations().get(i);
					// Addresses with a missing coordinate, or with either one equal to "0" or
					// "0.0", are skipped.
					if (curAddress.getLatitude() != null && curAddress.getLongitude() != null 
							&& !curAddress.getLatitude().equals("0.0") && !curAddress.getLongitude().equals("0.0")
							&& !curAddress.getLatitude().equals("0") && !curAddress.getLongitude().equals("0")) {

						double afNewDist = GeoUtils.haversineDistance(
								Double.parseDouble(latitudeCurrent),
								Double.parseDouble(longitudeCurrent),
								Double.parseDouble(curAddress.getLatitude()),
								Double.parseDouble(curAddress.getLongitude()));

						// Accepts only distances within the limit that are strictly shorter than
						// the best so far, so on a tie the earlier address in the list wins.
						if (afNewDist <= 1000.0
								&& afDist > afNewDist) {
							afDist = afNewDist;
							out = session.getMyLocations().get(i);
						}
					}
				}
			}
		} catch (Exception e){
			// A parse or null failure ends the scan; whatever was found before it is still
			// returned.
			e.printStackTrace();
		}
			
		return out;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs the cart timeout check every time the screen comes back to the front.
		applyLoginResult();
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
	protected void onNewIntent(Intent intent){
		// Only later getIntent() calls see the new intent; the flags read in onCreate keep their
		// values.
		this.setIntent(intent);
	}

	/**
	 * Preenche a lista de enderecos.
	 * 
	 * @param locations enderecos a exibir
	 */
	private void populateAddresses(ArrayList<Address> locations) {
		// Rebuilds every row from the list. The row tag is used as an index into
		// session.getMyLocations(), so callers pass that same list, as every call here does.
		// Selection state and the action bar are reset first, because the old rows and their
		// checkboxes are discarded.
		selectedCount = 0;
		addressesList.removeAllViews();
		selectedPositions.clear();
		
		resetActionBar();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		float scale = getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px side margins.
		int dpAsPixels = (int) (8 * scale);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.setMargins(dpAsPixels, 0, dpAsPixels, 0);
		// Remembers the first row so that it can get the top-row background after the loop.
		RelativeLayout firstView = null;
		currentAddressFound = false;
		currentAddressLayout = null;
		boolean isFirst = true;
		for (int i = 0; i < locations.size(); i++) {
			// currentAddressFound records whether any row matches the session address;
			// currentAddressLayout is set below only for the matching row.
			if(session.getAddress() != null && locations.get(i).equals(session.getAddress()) )
				currentAddressFound = true;
			
			final RelativeLayout row = new RelativeLayout(this);
			// The index doubles as the position key for selectedPositions, onEditClick and the
			// delete animation.
			row.setTag(i);
			row.addView(inflater.inflate(R.layout.address_row, contentContainer, false));
			
			final ImageView selectionCheck = (ImageView) row.findViewById(R.id.selection_check);
			selectionCheck.setVisibility(View.INVISIBLE);
			
			final TextView addressName = ((TextView) row.findViewById(R.id.address_name));
			addressName.setTypeface(robotoLight);
			// The address id is stored on the name view; onEditClick reads it back as a Long to
			// find the address.
			addressName.setTag(locations.get(i).getId()); 
			
			if(originalAddress != null && locations.get(i).equals(originalAddress)){
				this.savedAddressLayout = row;
			}
			
			// Rows with a real street show the street and door number; otherwise the notes and the
			// city in parentheses are shown.
			if(locations.get(i).getStreet() != null && !locations.get(i).getStreet().equals(getString(R.string.street_placeholder))){
				if(locations.get(i).getComplement() != null && !locations.get(i).getComplement().equals("")){
					try {
						// For "ar", the complement is a floor and an apartment joined by a literal
						// pipe. "3|B" shows the floor label with 3 and apto. B. "|B" shows only
						// the apartment. "3|" splits to one part, since split drops trailing empty
						// strings, and shows only the floor. "|" splits to zero parts and shows
						// only the street and number.
						if(session.returnCountryCode().equals("ar")){
							String[] parts = locations.get(i).getComplement().split("\\|");
							if(parts != null && parts.length > 0){
								if(parts.length > 1){
									if(parts[0].equals("")) { // Exibe somente numero departamento
										addressName.setText( locations.get(i) .getStreet()+" "+ locations.get(i).getDoorNumber()+" -  apto. "+ parts[1] );
									} else if(parts[1].equals("")) { // Exibe somente numero de piso
										addressName.setText( locations.get(i) .getStreet()+" "+ locations.get(i).getDoorNumber()+" - "+getString(R.string.floor)+" "+ parts[0] );
									} else { // Exibe os dois
										addressName.setText( locations.get(i) .getStreet()+" "+ locations.get(i).getDoorNumber()+" - "+getString(R.string.floor)+" "+ parts[0] +" apto. "+ parts[1] );
									}
								} else { // Exibe somente numero de piso
									addressName.setText( locations.get(i) .getStreet()+" "+ locations.get(i).getDoorNumber()+" - "+getString(R.string.floor)+" "+ parts[0] );
								}
							} else {// Exibe somente endereco
								addressName.setText(locations.get(i) .getStreet()+" "+ locations.get(i).getDoorNumber());
							}
	
						} else {
							// In other countries, the complement is appended as it is.
							addressName.setText(locations.get(i) .getStreet()+" "+ locations.get(i).getDoorNumber()+" - "+locations.get(i).getComplement());
						}
					} catch (Exception e) {
						// On failure, the exception is printed and the row keeps an empty name.
						e.printStackTrace();
					}
				} else {
					addressName.setText(locations.get(i) .getStreet()+" "+ locations.get(i).getDoorNumber());
				}
			} else {
				addressName.setText(locations.get(i).getNotes()+" ("+locations.get(i).getCityName()+")");
			}
			
			if (goToMyAddresses) {
				final CheckBox addressCheckbox = (CheckBox) row.findViewById(R.id.address_checkbox);
				// Rows are rebuilt on every fill and share view ids, so the framework is kept from
				// saving and restoring their checked state.
				addressCheckbox.setSaveEnabled(false);
				// Defines callbacks for the checkbox
				addressCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// The visible checked-box view mirrors the state of the hidden
							// checkbox that raises the event.
							CheckBox check = (CheckBox)row.findViewById(R.id.address_checked_box);
							check.setChecked(true);
							check.setSaveEnabled(false);
							selectedCount++;
							// The contains check keeps a position from being added twice, even
							// though selectedCount is still incremented.
							if(!selectedPositions.contains(row.getTag())) selectedPositions.add((Integer) row.getTag());
							// A count below 2 here means exactly one row is checked, so both
							// action buttons and the divider are shown; from two checked rows on,
							// only the first button stays.
							if (selectedCount < 2) {
								
								actionsContainer.setVisibility(View.VISIBLE);
								firstActionButton.setVisibility(View.VISIBLE);
								secondActionButton.setVisibility(View.VISIBLE);
								actionsDivider.setVisibility(View.VISIBLE);
			
							} else {
								
								actionsContainer.setVisibility(View.VISIBLE);
								firstActionButton.setVisibility(View.VISIBLE);
								secondActionButton.setVisibility(View.GONE);
								actionsDivider.setVisibility(View.GONE);
								
							}
							actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_selection_background));
							actionBar.setIcon(R.drawable.action_bar_selection_icon);
							actionBar.setDisplayHomeAsUpEnabled(false);
							actionBar.setDisplayUseLogoEnabled(false);
							actionBar.setHomeButtonEnabled(false);
							updateSelectionTitle();							
							// The first row uses its own selected background, so the top of the
							// list keeps its shape.
							if(row.getTag().equals(0)){
								row.setBackgroundResource(R.drawable.first_row_selected_background);
							} else {
								row.setBackgroundResource(R.drawable.row_selected_background);
							}
							// Setting a background drawable can apply that drawable's padding, so
							// the padding is forced back to zero after each background change.
							row.setPadding(0, 0, 0, 0);
						} else {
							CheckBox check = (CheckBox)row.findViewById(R.id.address_checked_box);
							check.setChecked(false);
							check.setSaveEnabled(false);
							selectedCount--;
							// The cast picks remove(Object), so the tag value is removed rather
							// than the element at that index.
							if(selectedPositions.contains(row.getTag())) selectedPositions.remove((Integer) row.getTag());
							// With nothing checked, resetActionBar hides the actions and restores
							// the normal title and home button.
							if (selectedCount == 0) {
								actionsDivider.setVisibility(View.GONE);
								resetActionBar();
							} else if(selectedCount == 1){
								actionsContainer.setVisibility(View.VISIBLE);
								firstActionButton.setVisibility(View.VISIBLE);
								secondActionButton.setVisibility(View.VISIBLE);
								actionsDivider.setVisibility(View.VISIBLE);								
								
								updateSelectionTitle();

							} else {
								
								actionsContainer.setVisibility(View.VISIBLE);
								firstActionButton.setVisibility(View.VISIBLE);
								secondActionButton.setVisibility(View.GONE);
								actionsDivider.setVisibility(View.GONE);
								
								updateSelectionTitle();

							}
									if(row.getTag().equals(0)){
										row.setBackgroundResource(R.drawable.first_row_background);
									} else {
										row.setBackgroundResource(R.drawable.row_background);
									}
							row.setPadding(0, 0, 0, 0);
						}
					}
					
				});
			} else {
				((CheckBox) row.findViewById(R.id.address_checked_box)).setVisibility(View.GONE);
				((CheckBox) row.findViewById(R.id.address_checkbox)).setVisibility(View.GONE);
				// Outside management mode, both checkboxes are hidden and the name is moved to the
				// left edge with an 8 dp margin.
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params3.setMargins(dpAsPixels, 0, 0, 0);
				((TextView) row.findViewById(R.id.address_name)).setLayoutParams(params3);
			}

			// Matches by equals, so after a fill the row for the current session address can be
			// clicked from onActivityResult.
			if(session.getAddress() != null && locations.get(i).equals(session.getAddress())){
				this.currentAddressLayout = row;
			}
			
			row.setOnClickListener(new OnClickListener() {
				// Tapping a row first clears the highlight on every row, then chooses a path based
				// on whether a restaurant is set and on the country.
				public void onClick(View v) {

					// Unselect any layout that was selected
					for (int i = 0; i < addressLayouts.size(); i++) {
						RelativeLayout layout = addressLayouts.get(i);
						TextView selected = (TextView) layout.findViewById(R.id.address_name);
						selected.setTypeface(robotoLight);
						selected.setTextColor(getResources().getColor(R.color.address_text));
						ImageView image = (ImageView) layout.findViewById(R.id.selection_check);
						image.setVisibility(View.INVISIBLE);
					}	
					selectedLayout = (RelativeLayout) v;
					
					// Records in preferences that an address step was completed.
					AppPreferences.setAddressStep(getApplicationContext(), "Selected");

					if(restaurant != null) {
						// In "ve", "mx", "pa" and "ec", delivery is decided by matching the
						// address's area against the restaurant's area list.
						if(session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") || session.returnCountryCode().equals("ec") ){
							selectAddressByArea();
						} else if(session.getSelectedCity() != null && !session.getSelectedCity().isOddCity() 
								   && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")){
							// In "uy", outside Montevideo, when the selected city is not an odd
							// city: a Montevideo address without coordinates is accepted as it is,
							// other addresses without coordinates fall back to area matching, and
							// the rest are validated on the server.
							selectedAddress = session.getMyLocations().get((Integer) selectedLayout.getTag());
							if(!selectedAddress.equals(originalAddress)){
								// Get the user's address coordinates
								String latitude = selectedAddress.getLatitude();
								String longitude = selectedAddress.getLongitude();
								// A missing coordinate, or both at "0" or "0.0", counts as no
								// coordinates.
								if (((latitude == null || longitude == null) || (latitude.equals("0") && longitude.equals("0")) || (latitude.equals("0.0") && longitude.equals("0.0"))) 
										&& selectedAddress.getCityName().equals("Montevideo")) {
									highlightLayout(selectedLayout);
									addressSelected = true;
									finishWithAddress();
								} else if ((latitude == null || longitude == null) || (latitude.equals("0") && longitude.equals("0")) || ((latitude.equals("0.0") && longitude.equals("0.0"))) ) {
									// Any other address without coordinates is checked by area, as
									// in the area countries.
									selectAddressByArea();
								} else {
									startValidateCoordinates(session.getMyLocations().get((Integer) selectedLayout.getTag()));
								}
							} else {
								// Picking the address the caller already had skips validation.
								highlightLayout(selectedLayout);
								finishWithAddress();									
							}
						} else {
							selectedAddress = session.getMyLocations().get((Integer) selectedLayout.getTag());
							if(!selectedAddress.equals(originalAddress)){
								// Get the user's address coordinates
								String latitude = selectedAddress.getLatitude();
								String longitude = selectedAddress.getLongitude();
								// In "br", when the restaurant uses CEPs and the address has no
								// zip code, the form opens to collect it; the request 97 result
								// then validates the updated address.
								if(session.returnCountryCode().equals("br") && restaurant.getHasCeps() && (selectedAddress.getZipCode() == null || selectedAddress.getZipCode().equals(""))){
									Intent intent = new Intent(getApplicationContext(), CreateModifyAddressActivity.class);
									intent.putExtra("extra_address", selectedAddress);
									intent.putExtra("extra_session", session);
									intent.putExtra("extra_restaurant", restaurant);
									intent.putExtra("need_to_add_cep", true);
									intent.putExtra("apply_notifications_flow", applyNotificationsFlow);
									startActivityForResult(intent, 97);
								} else if(session.returnCountryCode().equals("br") && restaurant.getHasCeps() && selectedAddress.getZipCode() != null && !selectedAddress.getZipCode().equals("")){
									// With a zip code present, the server validates the address
									// even if it has no coordinates.
									startValidateCoordinates(session.getMyLocations().get((Integer) selectedLayout.getTag()));
								} else if ((latitude == null || longitude == null) || (latitude.equals("0") && longitude.equals("0")) || ((latitude.equals("0.0") && longitude.equals("0.0"))) ) {
									// Outside "br", an address without coordinates is accepted
									// without server validation.
									highlightLayout(selectedLayout);
									addressSelected = true;
									finishWithAddress();
								} else {
									startValidateCoordinates(session.getMyLocations().get((Integer) selectedLayout.getTag()));
								}
							} else {
								highlightLayout(selectedLayout);
								finishWithAddress();									
							}
						}
					} 
					
					else {
						
						// Without a restaurant, the selected country must be non-null here, since
						// its name is sent to tracking.
						AnalyticsTracker.getInstance().trackAddressPressed(getApplicationContext(), session.getSelectedCountry().getName());
						
						chosenAddress = session.getMyLocations().get((Integer) selectedLayout.getTag());
						
						// In the area countries with a selected city, the pick becomes the home
						// address and its area id is saved; chosenAddress must have an area for
						// saveAreaId.
						if(session.getSelectedCity() != null && (session.returnCountryCode().equals("ve") 
								|| session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") || session.returnCountryCode().equals("ec")) ){
							session.setHomeAddress(chosenAddress);
							AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), true);
							AppPreferences.setAddress(getApplicationContext(), chosenAddress);
							saveAreaId();
							finishWithHomeAddress();
						} else {
							// Looks up the address's city by name; if two cities share the name,
							// the last one in the list wins.
							ArrayList<City> cities = session.getCitiesFromCountry();
							City selectedCity = null;
							for (int i = 0; i < cities.size(); i++) {
								if (cities.get(i).getName().equals(chosenAddress.getCityName()))
									selectedCity = cities.get(i);
							}
	
							// Check if the address belongs to an odd city
							if (selectedCity != null && selectedCity.isOddCity()) {
								// Addresses in an odd city get their coordinates from the map
								// screen; the result returns as request 103.
								openOddCitiesMap(chosenAddress, selectedCity);
							}
							else if(session.getSelectedCity() != null && session.returnCountryCode().equals("uy") && !chosenAddress.getCityName().equals("Montevideo")){
								session.setHomeAddress(chosenAddress);
								AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), true);
								AppPreferences.setAddress(getApplicationContext(), chosenAddress);
								saveAreaId();
								finishWithHomeAddress();
							} else {
								// Here the check parses the numbers, so "0" and "0.0" both count
								// as zero, and a single zero coordinate is enough to reject the
								// address.
								if (chosenAddress.getLatitude() == null
										|| chosenAddress.getLongitude() == null
										|| Double.parseDouble(chosenAddress.getLatitude()) == 0.0
										|| Double.parseDouble(chosenAddress.getLongitude()) == 0.0 ) {
									
								    dialogMessage = getString(R.string.address_without_coordinates);
									showDialog(60);
	
									
								} else {
									Street selectedStreet = new Street();
									selectedStreet.setId(String.valueOf(chosenAddress.getId()));
									selectedStreet.setLatitude(chosenAddress.getLatitude());
									selectedStreet.setLongitude(chosenAddress.getLongitude());
									selectedStreet.setName(chosenAddress.getStreet());
									selectedStreet.setNumber(chosenAddress.getDoorNumber().replace("bis", "").replace("BIS", "").replace("Bis", "").trim());
									// Sets the user's selected address
									session.setHomeAddress(chosenAddress);
									AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), true);
									AppPreferences.setAddress(getApplicationContext(), chosenAddress);
									// Clears the entered street
									session.setEnteredStreet(null);
									highlightLayout(selectedLayout);
									// Finish activity with OK and return the user's address
									finishWithHomeAddress();
								}
							}
						}
					} 
				}
			});
			
			// In return mode, the row with the same id as the session address starts highlighted
			// and counts as already selected, so the back key can leave without a new pick.
			if(session.getAddress() != null && hasToReturnAddress && session.getAddress().getId().equals(locations.get(i).getId())) {
				highlightLayout(row);
				addressSelected = true;
			} 

			// Only the background is set here; a highlight made just above stays, because it
			// styles the text and check icon.
			row.setBackgroundResource(R.drawable.row_background);
			addressLayouts.add(row);
			addressesList.addView(row, params);
			// Each row is followed by a 1 dp divider with 8 dp side margins.
			View divider = new View(this);
			divider.setBackgroundResource(R.color.divider);
			LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,(int) (1 * displayMetrics.density));
			dividerParam.setMargins((int) (8 * displayMetrics.density), 0,
					(int) (8 * displayMetrics.density), 0);
			divider.setLayoutParams(dividerParam);
			addressesList.addView(divider);
			row.setPadding(0, 0, 0, 0);

			this.continueButton.setVisibility(View.VISIBLE);
			
			if(isFirst){
				isFirst = false;
				firstView = row;
			} 
		}
		
		// isFirst still true means that no rows were added, so the continue button gets the
		// single-button background; otherwise it gets the bottom style and the first row gets the
		// top style.
		if(isFirst){
			this.continueButton.setBackgroundResource(R.drawable.single_button_background);
			this.continueButton.setPadding((int) (12 * scale), 0, 0, 0);
		} else {
			this.continueButton.setBackgroundResource(R.drawable.bottom_button_background);
			this.continueButton.setPadding((int) (12 * scale), 0, 0, 0);
			firstView.setBackgroundResource(R.drawable.first_row_background);
			firstView.setPadding(0, 0, 0, 0);
		}
	}
	
	private void openOddCitiesMap(Address chosenAddress, City city){
	        // The map screen receives the city, the session and the address; request 103 returns
	        // the session and a "coordinates" pair.
	        Intent mapIntent = new Intent(UserAddressesActivity.this,OddCitiesMapActivity.class);
	        mapIntent.putExtra("extra_city", city);
	        mapIntent.putExtra("extra_session", session);
	        mapIntent.putExtra("extra_address", chosenAddress);
	        startActivityForResult(mapIntent, 103);
	}
	
	/**
	 * Realiza a selecao de uma area
	 * 
	 */
	private void selectAddressByArea() {		
		 // Reads the address through the tapped row's tag, so selectedLayout must already be set.
		 Address address = session.getMyLocations().get((Integer)selectedLayout.getTag());
		 
		 selectedAddress = address;
		
		// Check if its a new address
		if(!selectedAddress.equals(originalAddress)){
			// The address must have an area; names are compared after trimming, and the first
			// match ends the loop.
			boolean isOnArea = false;
	
			// Gets the array of available areas from the restaurant
			final String[] areas = restaurant.getAreas();
			
			// Iterates thought the available areas checking if the selected address belongs to one of them
			for (int j = 0; j < areas.length; j++) {
				if (address.getArea().getName().trim().equals(areas[j].trim())) {
					isOnArea = true;
					selectedArea = address.getArea();
					Log.i(logTag, address.getArea().getName());
					break;
				}
			}
	
			// Checks if the selected address belongs to an available area
			if (isOnArea) {
				// A match saves both the area id and the area name before finishing.
				highlightLayout(selectedLayout);
				addressSelected = true;
				
				AppPreferences.setAreaId(this, selectedArea.getId().longValue());
				AppPreferences.setAreaName(this, selectedArea.getName());
				
				finishWithAddress();
			} else {
	
				// On a miss, if the session address was among the rows, it goes back to
				// originalAddress when that row exists, or is cleared otherwise.
				if(currentAddressFound){
					if(savedAddressLayout != null) {
						highlightLayout(savedAddressLayout);
						session.setAddress(originalAddress);
					} else {
						session.setAddress(null);
					}
				}
				
				// The out-of-area message goes through the shared dialog 60.
				dialogMessage = getString(R.string.address_out_of_area);
				showDialog(60);
			}
		} else {
			// The address the caller already had is accepted without an area check.
			highlightLayout(selectedLayout);
			finishWithAddress();
		}
	}
	
	/**
	 * Rotina para destacar o endereco
	 * @param layout
	 */
	private void highlightLayout(RelativeLayout layout){
		// Only styles the given row; clearing the other rows is left to the row click handler.
		TextView textView = (TextView) layout.findViewById(R.id.address_name);
		textView.setTypeface(robotoMedium);
		textView.setTextColor(getResources().getColor(R.color.address_text_selected));
		ImageView image = (ImageView) layout.findViewById(R.id.selection_check);
		image.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Salva o id da area selecionada nas preferencias
	 */
	public void saveAreaId(){
		// Reads chosenAddress's area, so it is valid only after a no-restaurant pick whose address
		// has an area with an id.
		AppPreferences.setAreaId(getApplicationContext(), chosenAddress.getArea().getId().longValue());
	}

	/**
	 * Cancela as tarefas pendentes
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Cancels each task that was started, together with its progress dialog, so that no
		// callback reaches a destroyed screen.
		super.onDestroy();
		
		if (this.deleteAddressTask != null) {
			deleteAddressTask.cancelDialog();
			deleteAddressTask.cancel(true);
		}
		
		if (this.getSavedAddressTask != null) {
			this.getSavedAddressTask.cancelDialog();
			this.getSavedAddressTask.cancel(true);
		}
		
		if (this.brCepTask != null) {
			this.brCepTask.cancelDialog();
			this.brCepTask.cancel(true);
		}
		
		if (this.getCitiesTask != null) {
			this.getCitiesTask.cancelDialog();
			this.getCitiesTask.cancel(true);
		}
	}

	/**
	 * Atualiza o header da tela
	 */
	public void updateSelectionTitle(){
		// Builds the header from the count and a singular or plural string: 1 uses
		// address_selected and 3 uses addresses_selected, each followed by a trailing space.
		if (selectedCount == 1) {
			setupCustomActionBar(selectedCount+ " "+ getString(R.string.address_selected) + " ",true, contentContainer,false);
		} else {
			setupCustomActionBar(selectedCount+ " "+ getString(R.string.addresses_selected) + " ",true, contentContainer,false);
		}		
	}
	
	/**
	 * Reseta a action bar
	 */
	private void resetActionBar(){
		// Restores the normal bar colour, title and home button, and hides the selection actions.
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.action_bar_background));
		actionBar.setIcon(null);
		this.actionsContainer.setVisibility(View.GONE);
		this.actionsDivider.setVisibility(View.GONE);
		firstActionButton.setVisibility(View.GONE);
		secondActionButton.setVisibility(View.GONE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		
		setupCustomActionBar(getString(R.string.my_addresses),false, contentContainer,false);
	}

	/**
	 * Trata o retorno das telas abertas
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 31 is the add or edit form. The continue button is hidden, and populateAddresses
		// shows it again if any row exists.
		if (RESULT_OK == resultCode
				&& 31 == requestCode) {
			continueButton.setVisibility(View.GONE);
			// Updates the customer's session data with the data returned back
			session = (Session) data.getSerializableExtra("extra_session");
			// Reload the list of locations
			addressesContainer.setVisibility(View.VISIBLE);
			populateAddresses(session.getMyLocations());
			// Selects the row matching the session address to continue with a new or edited
			// address, when such a row exists.
			if (!goToMyAddresses && currentAddressLayout != null) currentAddressLayout.performClick();
		} else if (RESULT_OK == resultCode && 97 == requestCode) {
			// Request 97 is the CEP form. It falls back to the nearby address, then swaps
			// selectedAddress for the refreshed copy with the same id, so validation sees the new
			// zip code. selectedAddress must be set by then.
			session = (Session) data.getSerializableExtra("extra_session");
			populateAddresses(session.getMyLocations());
			// Falls back to the nearby address
			if(selectedAddress==null && nearbyAddress!=null)
				selectedAddress = nearbyAddress;
			// Use the updated address for later validation check
			for(int i=0; i<session.getMyLocations().size(); i++)
				if(session.getMyLocations().get(i).getId().equals(selectedAddress.getId()))
					selectedAddress = session.getMyLocations().get(i);
			
			startValidateCoordinates(selectedAddress);
		} else if (RESULT_CANCELED == resultCode && 6 == requestCode) {
			session = (Session) data.getSerializableExtra("extra_session");
			
			try{
				restaurant = (Restaurant) data.getSerializableExtra("extra_restaurant");
			}catch(Exception e){
				e.printStackTrace();
			}
			
			onBackPressed();
			
		}
		else if (RESULT_OK == resultCode &&	103 == requestCode) {
			// Updates the customer's session data with the data returned back from Map activity
			session = (Session) data.getSerializableExtra("extra_session");
	    	
	    	// Get the coordinates set in the map by the user
	    	Pair<?,?> result = (Pair<?,?>) data.getSerializableExtra("coordinates");
	    	// The map returns the latitude and longitude as Doubles in a Pair; they are stored on
	    	// the address as strings.
	    	LatLng coordinates = new LatLng((Double) result.getFirst(), (Double) result.getSecond());
	    	// Set the address's coordinates
			chosenAddress.setLatitude(String.valueOf(coordinates.latitude));
			chosenAddress.setLongitude(String.valueOf(coordinates.longitude));
			// The address is tagged "OddCity" before it becomes the home address.
			chosenAddress.setTag("OddCity");
			// Sets the user's selected address
			session.setHomeAddress(chosenAddress);
			AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), true);
			AppPreferences.setAddress(getApplicationContext(), chosenAddress);
			// Clears the entered street
			session.setEnteredStreet(null);
			highlightLayout(selectedLayout);
			// Finish activity with OK and return the user's address
			finishWithHomeAddress();
			
		} else if (RESULT_CANCELED == resultCode &&	117 == requestCode){
			session = (Session) data.getSerializableExtra("extra_session");
			try{
				restaurant = (Restaurant) data.getSerializableExtra("extra_restaurant");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else {
			// Updates the customer's session data with the data returned back
			try {
				// Covers every other result, including a successful checkout or notifications
				// screen. A null data throws and is caught; otherwise the screen leaves if the
				// child set has_entered_to_my_addresses, or fills the rows again.
				session = (Session) data.getSerializableExtra("extra_session");
				// Reload the list of locations
				if(data.getBooleanExtra("has_entered_to_my_addresses", false)){
					this.onBackPressed();
				}else{
					populateAddresses(session.getMyLocations());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	public void onAddNewAddressClick(View v) {
		Intent i;
		// "ve" and "ec" use their own address form; every other country uses
		// CreateModifyAddressActivity.
		if(session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("ec")){
			i = new Intent(this, CreateModifyAddressVenezuelaEcuadorActivity.class);
		} else {
			i = new Intent(this, CreateModifyAddressActivity.class);
		}
		
		i.putExtra("extra_session", session);
		i.putExtra("extra_restaurant", restaurant);
		
		if(cameFromCart)
			i.putExtra("came_from_cart", true);
		else
			i.putExtra("came_from_cart", false);
		
		i.putExtra("has_to_return_address", hasToReturnAddress);
		i.putExtra("apply_notifications_flow", applyNotificationsFlow);
		// A street the user already entered is passed along so the form can start from it.
		if(session.getEnteredStreet()!=null)
			i.putExtra("extra_street", session.getEnteredStreet());
		
		// Request 31 makes onActivityResult refill the list and, in selection mode, click the
		// session address row.
		startActivityForResult(i, 31);
	}

	/**
	 * Opens one edit form per checked position. Each form finds its row by tag, reads the address
	 * id from the name view, and looks that id up in the session; if no address matches, the form
	 * gets a null address.
	 */
	public void onEditClick(View v) {
		for(int i=0; i<selectedPositions.size(); i++)
		{
			Address selectedAddressEdit = null;
			for(int j=0; j<addressLayouts.size(); j++) {
				if(addressLayouts.get(j).getTag().equals(selectedPositions.get(i))){
					Long centerId = (Long) ((TextView) addressLayouts.get(j).findViewById(R.id.address_name)).getTag();
					
					for(int k=0; k<session.getMyLocations().size(); k++)
					{
						if(session.getMyLocations().get(k).getId().equals(centerId))
							selectedAddressEdit = session.getMyLocations().get(k);
					}
				}
			}
			
			Intent intent;
			if(session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("ec")){
				intent = new Intent(this, CreateModifyAddressVenezuelaEcuadorActivity.class);
			} else {
				intent = new Intent(this, CreateModifyAddressActivity.class);
			}
			intent.putExtra("extra_address", selectedAddressEdit);
			intent.putExtra("extra_session", session);
			intent.putExtra("extra_restaurant", restaurant);
			intent.putExtra("apply_notifications_flow", applyNotificationsFlow);
			startActivityForResult(intent, 31);
		}
	}

	public void onDeleteClick(View v) {
		// Dialog 64 is the delete confirmation, built and refreshed by setupDeleteDialog.
		showDialog(64);
	}
	
	/**
	 * Slides the row to the right by its own width over 250 ms, then hides it. pendingAnimations
	 * must be set beforehand; the animation that brings it to zero resets the action bar and posts
	 * the request.
	 */
	public void animateRemoveView(final View view){		
		TranslateAnimation anim = new TranslateAnimation( Animation.ABSOLUTE, 0.0f , Animation.ABSOLUTE, view.getWidth(), Animation.ABSOLUTE, 0.0f , Animation.ABSOLUTE, 0.0f );
		anim.setDuration(250);
		anim.setAnimationListener(new AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {	        
				view.setVisibility(View.GONE);
		    	pendingAnimations--;
		    	if(pendingAnimations == 0){
		    		resetActionBar();
		    		new Handler().postDelayed(deleteAddressRunnable, 50);
		    	}
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}	    
		});
		view.startAnimation(anim);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void deleteSelectedAddresses() {
		// lastTaskName is set before the expiry check, so onTrackingFinished can run this deletion
		// again after initApplication.
		lastTaskName = "mTaskDeleteAddress";
		if(AppPreferences.isLastServiceCallExpired(getApplicationContext())){
			initApplication();
		} else {
			
			deleteAddressTask = new DeleteAddressTask(this, DialogType.NORMAL);
			deleteAddressTask.setCallback(deleteAddressCallback);

			// Joins the ids of the checked positions with commas and cuts the trailing one; ids 12
			// and 7 become "12,7". At least one position is required, since an empty string would
			// make substring(0, -1) throw.
			String addressesFormatted = "";
			for (int i = 0; i < selectedPositions.size(); i++) {
				Address layoutToDelete = session.getMyLocations().get(selectedPositions.get(i));
				addressesFormatted += layoutToDelete.getId()+",";
				if(session.getHomeAddress()!=null){
					// Deleting the current home address also clears it from the session and turns
					// off searching by saved addresses; the stored address is cleared and
					// homeAddressDeleted is set only if the stored address is the same one.
					if(session.getHomeAddress().equals(layoutToDelete)){
						Address currentAddress = (Address)AppPreferences.getAddress(getApplicationContext());

						if (currentAddress instanceof Address) {
							final Address address = currentAddress;
							if (address.equals(layoutToDelete)) {
								AppPreferences.setAddress(getApplicationContext(), null);
								this.homeAddressDeleted = true;
							}
						}

						session.setHomeAddress(null);
						AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), false);
					}
				}
			}
			addressesFormatted = addressesFormatted.substring(0,addressesFormatted.length()-1);
			deleteAddressTask.execute(addressesFormatted);
		}
	}
	
	private ServiceTaskCallback<DeleteAddressResult> deleteAddressCallback = 
			new ServiceTaskCallback<DeleteAddressResult>(){
				
		@Override
		public void onSuccess(DeleteAddressResult result) {
			handleDeleteResult(result);
		}
		
		// Removes from the session every address whose id the server returned, updates the
		// tracker's address list, then either shows the empty state or fills the rows again.
		public void handleDeleteResult(DeleteAddressResult result){
			// Check for no errors in the response
			if (result == null || result.responseCode != 0) {
				// This branch runs for a null result or a nonzero responseCode; a zero code only
				// logs an event.
				ArrayList<Long> RemovedAddresses = result.getAddressesId();
				for (int i = 0; i < RemovedAddresses.size(); i++) {
					for (int j = 0; j < session.getMyLocations().size(); j++) {
						if (session.getMyLocations().get(j).getId().equals(RemovedAddresses.get(i))) {
							session.getMyLocations().remove(j);
						}
					}
				}
	
				if (AppPreferences.isUsesAppboy(UserAddressesActivity.this.getApplicationContext())) {
					AppboyTracker.getInstance().setDeliveryAddresses(
							UserAddressesActivity.this,
							UserAddressesActivity.this.session.getMyLocations());
				}
	
				if (session.getMyLocations().size() == 0) {
					emptyIcon.setVisibility(View.VISIBLE);
					emptyTitle.setVisibility(View.VISIBLE);
					emptyMessage.setVisibility(View.VISIBLE);
					addressesContainer.setVisibility(View.GONE);
				} else {
					populateAddresses(session.getMyLocations());
				}
	
			} else {
				logEvent("DeleteAddress","");
			}
		}
		@Override
		public void onFail() {
			try {
				// Any exception raised while showing the failure dialog is printed and ignored.
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			// After initApplication, onTrackingFinished repeats the call named in lastTaskName.
			initApplication();
		}
	};

	/**
	 * Envia a solicitacao para o backend para fazer a consulta
	 * @param newAddress endereco a validar
	 */
	private void startValidateCoordinates(Address newAddress){
		// pendingAddress is stored before the expiry check, so the replay in onTrackingFinished
		// validates the same address.
		pendingAddress = newAddress;
		
		// Check if the session expired before validating the coordinates
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			// The result arrives in onCoordinatesValidated.
			super.validateCoordinates(newAddress,null, null);
		}
	}
	
	
	/**
	 * For a nearby address that was offered, delivery finishes with it, and a refusal drops the
	 * offer and shows the out-of-area message. Otherwise, delivery highlights the tapped row and
	 * finishes, and a refusal opens dialog 65. In both delivering cases, the result is kept on the
	 * restaurant first.
	 */
	@Override
	public void onCoordinatesValidated(ValidateCoordinatesResult result){
		// Check for no errors in the response
		if (result == null || result.responseCode != 0) {
			if(nearbyAddress != null){
				if(result.isDelivers()){
					AppPreferences.setAddressStep(getApplicationContext(), "Selected");
					restaurant.setValidateCoordinatesObject(result);
					finishWithAddress();
				}
				else{
					confirmAddressDialog.dismiss();
					nearbyAddress = null;
					
					dialogMessage = getString(R.string.address_out_of_area);
					showDialog(60);
				}
			}
			else if (result.isDelivers()) {
				if(selectedLayout!=null)
					highlightLayout(selectedLayout);
				
				addressSelected = true;
				restaurant.setValidateCoordinatesObject(result);
				finishWithAddress();
			}else {							
				showDialog(65);
			}
		} else {
			logEvent("ValidateCoordinates","");
		}						
	}
	
	/**
	 * Devuelve la direccion al origen o la guarda en la sesion
	 * y continua al checkout
	 */
	private void finishWithAddress(){
		
		// These coordinates are saved from the session address as it is before this method
		// replaces it, and only when both are present and nonzero.
		if(session.getAddress()!=null){
			if(session.getAddress().getLatitude()!=null&&!session.getAddress().getLatitude().equals("0")&&!session.getAddress().getLatitude().equals("0.0")&&session.getAddress().getLongitude()!=null&&!session.getAddress().getLongitude().equals("0")&&!session.getAddress().getLongitude().equals("0.0"))
				AppPreferences.setCoordinates(this,session.getAddress().getLatitude(),session.getAddress().getLongitude());
		}
		
		// In return mode, selectedAddress goes back to the caller and nearbyAddress is ignored.
		if(hasToReturnAddress){
			Intent returnIntent = new Intent();
			session.setAddress(selectedAddress);
			returnIntent.putExtra("extra_session",session);
			returnIntent.putExtra("extra_restaurant",restaurant);
			setResult(RESULT_OK,returnIntent);
			this.finish();
		} else {
			if(nearbyAddress != null)
				session.setAddress(nearbyAddress);
			else{
				session.setAddress(selectedAddress);
			}
			
			// The next screen is opened for a result: request 6 for checkout or request 117 for
			// notifications.
			if(!applyNotificationsFlow){
				Intent checkoutIntent = new Intent(this, CheckOutActivity.class);
				
				checkoutIntent.putExtra("extra_session",session);
				checkoutIntent.putExtra("extra_restaurant",restaurant);
				startActivityForResult(checkoutIntent,6);
			} else {
				openNotifications();
			}
		}
	}
	
	/**
	 * Always marks the notifications screen as opened from the cart; cancelling it returns to this
	 * screen through request 117.
	 */
	public void openNotifications(){
		Intent i = new Intent(this, UserNotificationsActivity.class);
		i.putExtra("extra_session", session);
		i.putExtra("extra_restaurant", restaurant);
		i.putExtra("came_from_cart", true);
		startActivityForResult(i, 117);
	}
	
	@Override
	public void onBackPressed() {
		// In return mode, leaving needs a selection. If the session reports a changed version of
		// originalAddress, that version replaces the session address and is validated again when
		// it has coordinates. Otherwise the screen is cancelled.
		if(!bypassChangeCheck){
			if(hasToReturnAddress){
				if(!addressSelected){
					dialogMessage = getString(R.string.select_an_address);
					showDialog(60);
				} else if (session.changesWhereMadeInSelectedAddress(originalAddress) != null) {
					session.setAddress(session.changesWhereMadeInSelectedAddress(originalAddress));
					if((session.getAddress().getLatitude() == null && session.getAddress().getLongitude() == null)
							|| (session.getAddress().getLatitude().equals("0") && session.getAddress().getLongitude().equals("0"))
							|| (session.getAddress().getLatitude().equals("0.0") && session.getAddress().getLongitude().equals("0.0")))
						{
						// An address with no coordinates cannot be validated, so the screen is
						// cancelled with that address in the session.
						finishWithCancel();
					} else {
						selectedAddress = session.getAddress();
						startValidateCoordinates(session.getAddress());
					}
				} else {
					finishWithCancel();
				}
			}else{
				finishWithCancel();
			}
		}else{
			finishWithCancel();
		}
	}
	
	/**
	 * Cancelled results still carry the current session and restaurant, plus whether the home
	 * address was deleted.
	 */
	private void finishWithCancel(){
		// hides keyboard and terminate activity	
		hideKeyboard();											
		Intent returnIntent = new Intent();
		returnIntent.putExtra("extra_session", session);
		returnIntent.putExtra("extra_restaurant", restaurant);
		returnIntent.putExtra("homeAddressDeleted", homeAddressDeleted);
		setResult(RESULT_CANCELED, returnIntent);
		this.finish();
	}
	
	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The continue button's window token identifies the window whose keyboard is hidden;
			// failures are only printed.
			inputManager.hideSoftInputFromWindow(this.continueButton.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the screen state so it can be restored after a rotation.
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Removing the managed dialogs keeps the framework from rebuilding them after recreation;
		// dialog 66 reads nearbyAddress, which is not saved in the bundle.
		removeDialog(66);
		removeDialog(64);
		removeDialog(65);
		removeDialog(59);
		removeDialog(60);

		// The timeout clock restarts at save time, both in the bundle and in the running instance.
		Calendar now = Calendar.getInstance();
		outState.putSerializable("calendar_timeout",now);
		this.calendar = now;
		
		outState.putSerializable("extra_session",session);
		outState.putSerializable("extra_restaurant",restaurant);
		outState.putBoolean("homeAddressDeleted", homeAddressDeleted);
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Saves the home address's coordinates when both are present and nonzero, then returns only
	 * the session; the restaurant is not included in this result.
	 */
	private void finishWithHomeAddress(){
		if(session.getHomeAddress()!=null){
			if(session.getHomeAddress().getLatitude()!=null&&!session.getHomeAddress().getLatitude().equals("0")&&!session.getHomeAddress().getLatitude().equals("0.0")&&session.getHomeAddress().getLongitude()!=null&&!session.getHomeAddress().getLongitude().equals("0")&&!session.getHomeAddress().getLongitude().equals("0.0"))
				AppPreferences.setCoordinates(this,session.getHomeAddress().getLatitude(),session.getHomeAddress().getLongitude());
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("extra_session",session);
		setResult(RESULT_OK,returnIntent);
		this.finish();
	}
	
	private ServiceTaskCallback<GetSavedAddressResult> getSavedAddressCallback = new ServiceTaskCallback<GetSavedAddressResult>() {

		@Override
		public void onSuccess(GetSavedAddressResult result) {
			handleSavedAddresses(result);
		}
		
		@Override
		public void onFail() {
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onRefreshToken() {
			initApplication();			
		}
		
		// A non-empty list replaces the session's locations, fills the rows, updates the tracker
		// and, when the screen came from the cart, offers the nearby address; no favorites or
		// search-mode check is made here. An empty or missing list shows the empty state.
		public void handleSavedAddresses(GetSavedAddressResult result){
			if (result == null || result.responseCode != 0) {
	
				if (result.getAddress() != null
						&& !result.getAddress().isEmpty()) {
					// Update the list of locations and reload view
					session.setMyLocations(result.getAddress());
					
					addressesContainer.setVisibility(View.VISIBLE);
					
					populateAddresses(session.getMyLocations());
					
					if (AppPreferences
							.isUsesAppboy(UserAddressesActivity.this
									.getApplicationContext())) {
						AppboyTracker.getInstance().setDeliveryAddresses(UserAddressesActivity.this,result.getAddress());
					}
					
					if(cameFromCart){
						nearbyAddress = findNearbyAddress();
						if(nearbyAddress != null && nearbyAddress.getStreet() != null && nearbyAddress.getDoorNumber() != null){
							showDialog(66);
						} else {
							nearbyAddress = null;
						}
					} 
				} else {
					emptyIcon.setVisibility(View.VISIBLE);
					emptyTitle.setVisibility(View.VISIBLE);
					emptyMessage.setVisibility(View.VISIBLE);
					addressesContainer.setVisibility(View.GONE);
				}
			} else {
				logEvent("GetLocations","");
				}
		}
	};
		
	/**
	 * Set just before going home from dialog 65, so that its dismiss listener does not restore the
	 * original address.
	 */
	boolean					navigatingHome 		= false;
	
	private void loadSavedAddresses(){
		// The task name is recorded before the expiry check so that the fetch can be repeated
		// after initApplication.
		lastTaskName = "mTaskGetMyLocations";
		if(AppPreferences.isLastServiceCallExpired(getApplicationContext())){
			initApplication();
		} else {
			getSavedAddressTask = new GetSavedAddressTask(this, DialogType.NORMAL);
			getSavedAddressTask.setCallback(getSavedAddressCallback);
			getSavedAddressTask.execute(session.returnCountryId());
		}
	}	
	
	/**
	 * Starts a new search from the home screen with selectedAddress as the home address. The
	 * session's address, cart, notes, phone and payment method are cleared, the shared minimum is
	 * reset to 0.0, and the last restaurant id is set to 0. session.getCart() must be non-null.
	 * The flags reuse a running home screen and close the screens above it.
	 */
	private void goToHome(){
		Intent intent = new Intent(this, HomeActivity.class);
		session.setAddress(null);
		AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), true);
		AppPreferences.setAddress(getApplicationContext(), selectedAddress);
		session.setHomeAddress(selectedAddress);
		AppPreferences.setLastRestaurantId(getApplicationContext(), Long.valueOf(0L));
		session.getCart().clear();
		session.setOrderNotes("");
		session.setContactPhone("");
		Session.newMinimumFromValidateCoordinates = 0.0;
		session.setPaymentMethod(null);
		intent.putExtra("extra_session", session);
		intent.putExtra("new_search", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onTrackingFinished(){
		// Repeats whichever call was interrupted by initApplication; any other task name does
		// nothing here.
		if(lastTaskName.equals("mTaskDeleteAddress")){
			deleteSelectedAddresses();
		} else if(lastTaskName.equals("mTaskValidateCoordinates")){
			startValidateCoordinates(pendingAddress);
		} else if(lastTaskName.equals("mTaskGetMyLocations")){
			loadSavedAddresses();
		} 
	}

	private ServiceTaskCallback<GetCitiesResult> getCitiesCallback = new ServiceTaskCallback<GetCitiesResult>(){

		@Override
		public void onSuccess(GetCitiesResult result) {
			handleCities(result);
		}
		
		// Links each returned city to the country whose id matches the session country and stores
		// the list on that country, then also stores it on the selected country.
		public void handleCities(GetCitiesResult result){
			if (result == null || result.responseCode != 0) {
		         
				// Update the countries with the cities
				ArrayList<City> cities = result.getCities();
		        for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
		        	if (session.getAvailableCuntries().get(i).getId().equals(session.returnCountryId())) {
		        		for (int j = 0; j < cities.size(); j++) {
		        			cities.get(j).setCountry(session.getAvailableCuntries().get(i));
		        		}
		        		session.getAvailableCuntries().get(i).setCities(cities);
		        	}
		        }
		        
		        // Setup the selected country for later usage
		        session.getSelectedCountry().setCities(cities);
			}
			else
				logEvent("GetCities","");
		}
		@Override
		public void onFail() {
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onRefreshToken() {
			// Unlike the other callbacks, this one refreshes without a dialog.
			initApplicationWithDialog(DialogType.NONE);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		// Dialog 65 is the undeliverable dialog. Cancel and "another address" restore the original
		// row and address; "home" sets navigatingHome before dismissing, so the dismiss listener
		// skips that restore.
		if(65 == id){
			undeliverableDialog = new Dialog(this);
			undeliverableDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Only its buttons can close it, not a touch outside.
			undeliverableDialog.setCanceledOnTouchOutside(false);

			undeliverableDialog.setContentView(R.layout.undeliverable_address_dialog);

			TextView header = (TextView) undeliverableDialog.findViewById(R.id.dialog_header);
			header.setTypeface(robotoMedium);

			Button cancel = (Button) undeliverableDialog.findViewById(R.id.cancel_button);
			cancel.setTypeface(robotoRegular);
			cancel.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					undeliverableDialog.dismiss();
					if(savedAddressLayout != null) {
						highlightLayout(savedAddressLayout);
						session.setAddress(originalAddress);						
					}
				}
			});

			Button gotToHome = (Button) undeliverableDialog.findViewById(R.id.go_to_home_button);
			gotToHome.setTypeface(robotoRegular);
			gotToHome.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					clearDeepLinks();
					RestaurantInfoFragment.resetReminder();
					RestaurantMenuFragment.cancelToasts();
					navigatingHome = true;
					AppPreferences.setSelectedRestoFromFavorites(getApplicationContext(), false);
					AppPreferences.setSearchRestosForMyAddresses(UserAddressesActivity.this, true);
					undeliverableDialog.dismiss();
					goToHome();
				}
			});

			Button anotherAddress = (Button) undeliverableDialog.findViewById(R.id.another_address_button);
			anotherAddress.setTypeface(robotoRegular);
			anotherAddress.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					undeliverableDialog.dismiss();
					if(savedAddressLayout != null) {
						highlightLayout(savedAddressLayout);
						session.setAddress(originalAddress);						
					}
				}
			});
			
			// Also restores the original address when the dialog is dismissed in any other way,
			// such as with the back key.
			undeliverableDialog.setOnDismissListener(new OnDismissListener() {
		      public void onDismiss(DialogInterface dialog) {
		    	  if(savedAddressLayout != null && !navigatingHome) {
						highlightLayout(savedAddressLayout);
						session.setAddress(originalAddress);						
		    	  }
		      }
		    });
			
			dialog = undeliverableDialog;
		}else if (66 == id) {
			// Dialog 66 offers nearbyAddress, which must be non-null with a street and door number
			// when the dialog is built.
			confirmAddressDialog = new Dialog(this);
			confirmAddressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A touch outside closes the dialog without running either button, so nearbyAddress
			// keeps its value.
			confirmAddressDialog.setCanceledOnTouchOutside(true);

			confirmAddressDialog.setContentView(R.layout.confirm_dialog);

			TextView header = (TextView) confirmAddressDialog.findViewById(R.id.dialog_title);
			header.setTypeface(robotoMedium);
			header.setText(getString(R.string.confirm_current_address_title));

			TextView message = (TextView) confirmAddressDialog.findViewById(R.id.dialog_message);
			message.setTypeface(robotoRegular);
			message.setText(getString(R.string.confirm_current_address_prefix) + " "+ nearbyAddress.getStreet() + " "+ nearbyAddress.getDoorNumber() + getString(R.string.confirm_current_address_suffix));

			Button confirm = (Button) confirmAddressDialog.findViewById(R.id.positive_button);
			confirm.setTypeface(robotoRegular);
			confirm.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
				// In "br", when the restaurant uses CEPs and the nearby address has no zip code,
				// the CEP form opens first; otherwise the nearby address is validated at once.
				if(session.returnCountryCode().equals("br") && restaurant.getHasCeps() && (nearbyAddress.getZipCode() == null || nearbyAddress.getZipCode().equals(""))){
						Intent intent = new Intent(getApplicationContext(), CreateModifyAddressActivity.class);
						intent.putExtra("extra_address", nearbyAddress);
						intent.putExtra("extra_session", session);
						intent.putExtra("extra_restaurant", restaurant);
						intent.putExtra("need_to_add_cep", true);
						intent.putExtra("apply_notifications_flow", applyNotificationsFlow);
						startActivityForResult(intent, 97);
					} else {
						startValidateCoordinates(nearbyAddress);
					}
					confirmAddressDialog.dismiss();
				}
			});

			Button confirmAnother = (Button) confirmAddressDialog.findViewById(R.id.negative_button);
			confirmAnother.setTypeface(robotoRegular);
			confirmAnother.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// Declining clears the offer, so finishWithAddress falls back to
					// selectedAddress.
					nearbyAddress = null;
					confirmAddressDialog.dismiss();
				}
			});

			dialog = confirmAddressDialog;
		} else if (64 == id) {
			deleteDialog = new Dialog(this);
			deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			deleteDialog.setContentView(R.layout.confirm_dialog);

			// Dialog 64 is set up both here and in onPrepareDialog, because a managed dialog is
			// created once and then reused.
			setupDeleteDialog(deleteDialog);
			dialog = deleteDialog;
		} else  {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	Dialog confirmAddressDialog;
	Dialog undeliverableDialog;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onPrepareDialog runs before every display, so the delete message always reflects the
		// current number of checked rows.
		super.onPrepareDialog(id, dialog);
		
		// Setup for the delete location confirmation dialog
		if (64 == id) {
			deleteDialog = dialog;
			setupDeleteDialog(deleteDialog);
		}
	}

	Dialog deleteDialog;
	
	/**
	 * Reads the deleteDialog field rather than the parameter; both callers assign that field
	 * before calling.
	 */
	private void setupDeleteDialog(Dialog dialog){
		
		TextView header = (TextView) deleteDialog.findViewById(R.id.dialog_title);
		header.setTypeface(robotoMedium);
		header.setText(getString(R.string.delete_address_title));
		
		TextView message = (TextView) deleteDialog.findViewById(R.id.dialog_message);
		message.setTypeface(robotoRegular);
		
		// Two or more checked rows use the plural message; otherwise the singular one is used.
		if (selectedPositions.size() > 1) {
			message.setText(getString(R.string.delete_addresses_message));
		} else {
			message.setText(getString(R.string.delete_address_message));
		}
		

		Button cancel = (Button) deleteDialog.findViewById(R.id.negative_button);
		cancel.setTypeface(robotoRegular);
		cancel.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		

		Button delete = (Button) deleteDialog.findViewById(R.id.positive_button);
		delete.setTypeface(robotoRegular);
		delete.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The counter is set to the number of checked positions before any animation
				// starts, and the deletion request goes out only when it reaches zero. The
				// positions are sorted in descending order, which is also the order the ids are
				// listed in the request.
				pendingAnimations = selectedPositions.size();
				Collections.sort(selectedPositions, Collections.reverseOrder()); 
				for(int k=0; k<selectedPositions.size(); k++){ 
					for(int i=0; i<addressLayouts.size(); i++){
						if(addressLayouts.get(i).getTag().equals(selectedPositions.get(k))){
							animateRemoveView(addressLayouts.get(i));
						}
					}
				}
				deleteDialog.dismiss();
			}
		});
		
	}

	/**
	 * Clears every deep-link target in the session, so the home screen starts without one.
	 */
	public void clearDeepLinks(){
		session.setDeepLinkCategory(null);
		session.setDeepLinkRestaurant(null);
		session.setDeepLinkChain(null);
		session.setDeepLinkDiscount(false);
		session.setDeepLinkS2criteria(false);
	}
}

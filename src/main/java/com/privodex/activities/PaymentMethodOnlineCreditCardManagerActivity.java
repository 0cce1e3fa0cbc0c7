/*
 * Lets the user pick one of their saved credit cards to pay a restaurant order, delete saved
 * cards, or go on to enter or choose a new card. onCreate reads the session, restaurant and
 * selected payment method from the intent or from saved state, then startTracking fetches the
 * user's cards, and handleCreditCards either fills the list or routes to card entry through
 * routeToCardEntry. On accept, a card of the MercadoPago UI type is turned into a token by the
 * MercadoPago SDK before the activity returns; any other card is written straight into the
 * session. The creditCards list, the adapter, selectedCardIndex and the calendar timestamp are
 * shared across these steps, and lastTaskName with pendingDeleteCardId lets onTrackingFinished
 * repeat the call that was interrupted by initApplication.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mercadopago.core.MercadoPago;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.model.SavedCardToken;
import com.mercadopago.model.Token;
import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.model.CreditCard;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.creditcard.DeleteCreditCardResult;
import com.privodex.services.creditcard.DeleteCreditCardTask;
import com.privodex.services.usermanager.GetCreditCardsResult;
import com.privodex.services.usermanager.GetCreditCardsTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.CardValidator;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.R;
import unnamed.CreditCardAdapter;
import unnamed.CompletionListeners;
import unnamed.CardSelectionListeners;
import unnamed.GtmEventTracker;

public class PaymentMethodOnlineCreditCardManagerActivity extends BaseActivity implements CompletionListeners.CompletionListener, CardSelectionListeners.CardSelectionListener {

	private GetCreditCardsTask getCreditCardsTask;
	private DeleteCreditCardTask deleteCreditCardTask;
	
	/**
	 * Backs the list adapter; after a load it holds the matching cards followed by one extra entry
	 * built with CreditCard(true).
	 */
	ArrayList<CreditCard> creditCards = new ArrayList<CreditCard>();
	
	/**
	 * Card picked through onCardSelected, the target of the delete confirmation dialog; it is
	 * separate from the list-click selection tracked by selectedCardIndex.
	 */
	CreditCard selectedCard;
	CreditCardAdapter adapter;
	ListView listView;
	ViewGroup creditCardsContainer;
	Button button;
	
	TypefaceSpan titleSpan;
	TypefaceSpan buttonSpan;
	TextView titleView;
	
	Dialog dialog;
	ProgressDialog progressDialog;
	
	/**
	 * Kept so that onTrackingFinished can repeat a deletion after initApplication has run.
	 */
	String pendingDeleteCardId = "";
	
	/**
	 * Stays -1 until a list is loaded or a row is clicked; onCreditCardAccept uses it to find the
	 * row holding the security code field.
	 */
	private int selectedCardIndex = -1;
	
	// MercadoPago
	private MercadoPago mercadoPago;
	List<PaymentMethod> paymentMethods;
	
	com.privodex.model.PaymentMethod selectedPaymentMethod;
	private boolean hasOnlyOnlinePayments;
	
	ImageView imageView;
		
	/**
	 * Builds the views, restores or reads the incoming state, starts the card fetch, and creates
	 * the MercadoPago client only for a payment method of that UI type.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card_manager);
		
		creditCardsContainer = (ViewGroup)findViewById(R.id.credit_cards_container);
		setupCustomActionBar(getString(R.string.credit_card_manager_title), false, creditCardsContainer, false);
		
		// Personalización de labels
		titleSpan = new CustomTypefaceSpan("", robotoRegular);
		buttonSpan = new CustomTypefaceSpan("", robotoLight);

		imageView = (ImageView)findViewById(R.id.credit_card_image);
		listView = (ListView)findViewById(R.id.credit_cards_list);
		titleView = (TextView)findViewById(R.id.credit_cards_title);
		button = (Button)findViewById(R.id.accept_button);
		
		// Fuentes del título y botón
		button.setTypeface(robotoRegular);
		titleView.setTypeface(robotoBold);
		
		Intent intent = getIntent();
		// On a restore, the saved timestamp goes through applyLoginResult, which finishes the
		// activity at once if the saved time is too old.
		if (savedInstanceState != null) {
			session = (Session)savedInstanceState.getSerializable("extra_session");
			restaurant = (Restaurant)savedInstanceState.getSerializable("extra_restaurant");
			creditCards = (ArrayList<CreditCard>)savedInstanceState.getSerializable("credit_card_adapter");
			selectedPaymentMethod = (com.privodex.model.PaymentMethod)savedInstanceState.getSerializable("payment_method_online_selected");
			hasOnlyOnlinePayments = savedInstanceState.getBoolean("has_only_online_payments", false);

			calendar = (Calendar)savedInstanceState.getSerializable("calendar_timeout");
			applyLoginResult();
		} else {
			session = (Session)intent.getSerializableExtra("extra_session");
			restaurant = (Restaurant)intent.getSerializableExtra("extra_restaurant");
			selectedPaymentMethod = (com.privodex.model.PaymentMethod)intent.getSerializableExtra("payment_method_online_selected");
			hasOnlyOnlinePayments = intent.getBooleanExtra("has_only_online_payments", false);
			calendar = Calendar.getInstance();
		}
		
		// Runs on both paths, so the cards are fetched again even after a restore.
		startTracking();
	
		// Selección de ítem de la lista de tarjetas
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CreditCardAdapter adapter = (CreditCardAdapter) parent.getAdapter();
				CreditCard creditCard = adapter.getItem(position);
				
				// Clears every flag first, so only one card is marked selected when
				// onCreditCardAccept scans for it.
				for(int index = 0; index < adapter.getCount(); index++){
					adapter.getItem(index).setSelected(false);
				}
				
				creditCard.setSelected(true);
				adapter.notifyDataSetChanged();
				
				selectedCardIndex = position;
			}
		});
		
		try {
			
			// When the method is not of the MercadoPago UI type, mercadoPago stays null. The key
			// is chosen by the prod flag and the country code: for example, a non-prod build with
			// country "br" uses getStgKeyBr, and any code other than "ar" or "br" uses the default
			// key.
			if(selectedPaymentMethod != null && selectedPaymentMethod.getUiType().equals(getString(R.string.ui_type_mercadopago))){
				
				if(!AppPreferences.isProd(PaymentMethodOnlineCreditCardManagerActivity.this)){
					
					switch (session.returnCountryCode()) {
					
						case "ar": initMercadoPago(AppPreferences.getStgKeyAr(PaymentMethodOnlineCreditCardManagerActivity.this)); break;
						case "br": initMercadoPago(AppPreferences.getStgKeyBr(PaymentMethodOnlineCreditCardManagerActivity.this)); break;
						default: initMercadoPago(AppPreferences.getStgKeyDefault(PaymentMethodOnlineCreditCardManagerActivity.this)); break;	
					}
				}else{
					
					switch (session.returnCountryCode()) {
						
						case "ar": initMercadoPago(AppPreferences.getProdKeyAr(PaymentMethodOnlineCreditCardManagerActivity.this)); break;
						case "br": initMercadoPago(AppPreferences.getProdKeyBr(PaymentMethodOnlineCreditCardManagerActivity.this)); break;
						default: initMercadoPago(AppPreferences.getProdKeyDefault(PaymentMethodOnlineCreditCardManagerActivity.this)); break;	
					}
				}
			}
			
		}catch (Exception e){
			
			// Any exception thrown while picking the key or building the client, including a null
			// session or UI type, ends in error dialog 60 with online_payment_error.
			e.printStackTrace();
			dialogMessage = getString(R.string.online_payment_error);
			showDialog(60);
		}
	}
	
	// Inicialización de MercadoPago
	private void initMercadoPago(String publicKey){
			
		try {
			
			mercadoPago = new MercadoPago.Builder().setContext(this).setPublicKey(publicKey).build();
			
			// Asynchronous; on success the list is stored in paymentMethods, and on failure the
			// same error dialog is shown.
			mercadoPago.getPaymentMethods(new Callback<List<PaymentMethod>>() {
	            @Override
	            public void success(List<PaymentMethod> paymentMethods, Response response) {
					PaymentMethodOnlineCreditCardManagerActivity.this.paymentMethods = paymentMethods;
	            }
	
	            @Override
	            public void failure(RetrofitError error) {
	            	dialogMessage = getString(R.string.online_payment_error);
	    			showDialog(60);
	            }
	        });
		
		}catch (Exception e) {
			e.printStackTrace();
			dialogMessage = getString(R.string.online_payment_error);
			showDialog(60);
		}
	}
	
	/**
	 * Keeps only the cards whose payment method id matches one of the restaurant's methods; if
	 * none match, or the result has no cards, the user is routed to card entry.
	 */
	private void handleCreditCards(GetCreditCardsResult result) {
		
		if(result.getCreditCards() != null && result.getCreditCards().size() > 0) {
			
			ArrayList<CreditCard> finalList = null;
			
			try {
				
				finalList = new ArrayList<CreditCard>();
				
				// Each matching card takes the restaurant method's image URL and is added once for
				// every restaurant method with the same id.
				for (CreditCard aCard : result.getCreditCards()) {
					for(com.privodex.model.PaymentMethod session : restaurant.getPaymentMethods()) {
						if (session.getId().equals(aCard.getPaymentMethod().getId())) {
							
							aCard.getPaymentMethod().setImageURL(session.getImageURL());
							finalList.add(aCard);
							
						}
					}
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Example: the server returns three cards and two match, so creditCards becomes [c1,
			// c2, CreditCard(true)], c1 is marked selected and selectedCardIndex is 0. If the loop
			// throws, finalList keeps only the cards added before the exception.
			if(finalList.size() > 0){
				creditCards = finalList;
				creditCards.add(new CreditCard(true));
				creditCards.get(0).setSelected(true);
				selectedCardIndex = 0;
				adapter = new CreditCardAdapter(this, creditCards, this, this, session.getUserName(), session.getUserLastName(), robotoLight, robotoRegular, robotoBold, requiresSecurityCode());
				listView.setAdapter(adapter);
				creditCardsContainer.setVisibility(View.VISIBLE);
			}else{
				routeToCardEntry();
			}
		} else {
			routeToCardEntry();
		}
	}
	
	/**
	 * Payment methods that need a security code go to the card form (request 92); all others go to
	 * the card chooser (request 113).
	 */
	private void routeToCardEntry() {
		
		if(requiresSecurityCode()){
			openCardForm();
		}else{
			openCardChooser();
		}
	}
	
	private void openCardForm(){
		
		Intent intent = new Intent(getApplicationContext(), PaymentMethodOnlineFormActivity.class);
		
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);
		intent.putExtra("payment_method_online_selected", selectedPaymentMethod);
		intent.putExtra("has_only_online_payments", hasOnlyOnlinePayments);
		
		startActivityForResult(intent, 92);
	}
	
	private void openCardChooser(){
		
		Intent intent = new Intent(getApplicationContext(), PaymentMethodOnlineCreditCardChooser.class);

		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);
		
		startActivityForResult(intent, 113);
	}
	
	/**
	 * Result code 118 is passed up the chain: onActivityResult calls this again when a child
	 * activity returns 118.
	 */
	private void cancelAndReturn() {
		
		setResult(118, new Intent());
		finish();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Each resume checks the timeout and, if it has not run out, renews the timestamp.
		applyLoginResult();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	/**
	 * Vuelve atrás si se superó el tiempo de espera; si no, renueva la marca de tiempo
	 */
	public void applyLoginResult() {
		
		Calendar calendar2 = Calendar.getInstance();
		// Example: if maxAttempts were 5, the limit is 300000 ms, and a gap of 300000 ms or more
		// since calendar goes back through onBackPressed with result 0.
		long maxAttempt = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);
		
		if (calendar2.getTime().getTime() - calendar.getTime().getTime() >= maxAttempt) {
			onBackPressed();
		} else{
			calendar = Calendar.getInstance();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Dialogs 59 and 104 are removed so that they are not recreated after a restore.
		removeDialog(59);
		removeDialog(104);

		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_restaurant", restaurant);
		outState.putSerializable("credit_card_adapter", creditCards);
		outState.putSerializable("payment_method_online_selected", selectedPaymentMethod);
		outState.putBoolean("has_only_online_payments", hasOnlyOnlinePayments);
		
		Calendar calendar2 = Calendar.getInstance();
		// The save time is stored and also put in calendar, so a later restore measures the
		// timeout from the moment of the save.
		outState.putSerializable("calendar_timeout", calendar2);
		calendar = calendar2;
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Cancels any task still running and closes its dialog, so no callback reaches this
		// destroyed activity.
		if (getCreditCardsTask != null) {
			getCreditCardsTask.cancelDialog();
			getCreditCardsTask.cancel(true);
		}
		
		if (deleteCreditCardTask != null) {
			deleteCreditCardTask.cancelDialog();
			deleteCreditCardTask.cancel(true);
		}
	}
	
	/**
	 * Hides the list until cards arrive. lastTaskName records the call so that onTrackingFinished
	 * can repeat it after initApplication, which runs first when the last service call has
	 * expired.
	 */
	public void startTracking() {
		creditCardsContainer.setVisibility(View.GONE);
        lastTaskName = "mGetCreditCardsTask";
        if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
            initApplication();
        } else {
        	getCreditCardsTask = new GetCreditCardsTask(this, JSONClient.DialogType.NORMAL);
        	getCreditCardsTask.setCallback(getCreditCardsCallback);
        	getCreditCardsTask.execute();
        }
	}
	
	private ServiceTaskCallback<GetCreditCardsResult> getCreditCardsCallback  = new ServiceTaskCallback<GetCreditCardsResult>() {
		
		@Override
		public void onSuccess(GetCreditCardsResult result) {
			handleResult(result);
		}
		
		public void handleResult(GetCreditCardsResult result) {
			
			if(result != null && result.responseCode == 0) {
				logEvent("GetCreditCards", "");
			} else if (result != null) {
				handleCreditCards(result);
			}
		}
		
		@Override
		public void onFail() {
			
			// Any exception thrown by showDialog is printed and ignored.
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// lastTaskName is already set, so onTrackingFinished can choose which call to repeat.
		@Override
		public void onRefreshToken() {
			initApplication();
		}	
	};
	
	private ServiceTaskCallback<DeleteCreditCardResult> deleteCreditCardCallback  = new ServiceTaskCallback<DeleteCreditCardResult>() {
		
		@Override
		public void onSuccess(DeleteCreditCardResult result) {
			handleResult(result);
		}
		
		public void handleResult(DeleteCreditCardResult result) {
			
			// The card removed is selectedCard, which was set by onCardSelected before the
			// confirmation dialog opened.
			creditCards.remove(selectedCard);
			adapter.remove(selectedCard);
			adapter.notifyDataSetChanged();
			
			// With one entry left the list is hidden; otherwise the first entry is marked selected
			// again and selectedCardIndex is reset to 0.
			if(adapter.getCount() == 1){
				creditCardsContainer.setVisibility(View.GONE);
			}else{
				
				for(int index = 0; index < adapter.getCount(); index++){
					adapter.getItem(index).setSelected(false);
				}
				
				adapter.getItem(0).setSelected(true);
				selectedCardIndex = 0;
				adapter.notifyDataSetChanged();
			}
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
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
        
		// Dialog 104 asks the user to confirm a deletion. It is kept in the dialog field so that
		// both button listeners can dismiss it.
		if (104 == id) {
			
			this.dialog = new Dialog(this);
			dialog = this.dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_confirmation);
			
			TextView title = (TextView)dialog.findViewById(R.id.dialog_title);
			title.setTypeface(robotoMedium);
			title.setText(getString(R.string.delete_card_title));
			
			TextView message = (TextView)dialog.findViewById(R.id.dialog_message);
			message.setTypeface(robotoRegular);
			message.setText(getString(R.string.delete_card_message));
			
			Button button = (Button)dialog.findViewById(R.id.dialog_cancel_button);
			button.setTypeface(robotoRegular);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PaymentMethodOnlineCreditCardManagerActivity.this.dialog.dismiss();
				}
			});

			button = (Button)dialog.findViewById(R.id.dialog_accept_button);
			button.setTypeface(robotoRegular);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// A card without an id is removed only from the adapter, with no server call;
					// a card with an id is deleted through the service.
					if(selectedCard.getId() == null){
						
						adapter.remove(selectedCard);
						adapter.notifyDataSetChanged();
						
						// Checks creditCards, not the adapter, to decide whether to clear and hide
						// the list.
						if(creditCards.size() == 1){
							adapter.clear();
							creditCardsContainer.setVisibility(View.GONE);
						}else{
							
							for(int index = 0; index < adapter.getCount(); index++){
								adapter.getItem(index).setSelected(false);
							}
							
							adapter.getItem(0).setSelected(true);
							selectedCardIndex = 0;
							adapter.notifyDataSetChanged();
						}
						
					}else{
						deleteCreditCard(String.valueOf(selectedCard.getId()));
					}
					
					PaymentMethodOnlineCreditCardManagerActivity.this.dialog.dismiss();
				}
			});
			
        } else {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
	
	public void deleteCreditCard(String id) {
		
		lastTaskName = "mDeleteCreditCardTask";
		// Saved before the expiry check so that a retry through onTrackingFinished deletes the
		// same card.
		pendingDeleteCardId = id;
		
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
            initApplication();
        } else {
        	deleteCreditCardTask = new DeleteCreditCardTask(this, JSONClient.DialogType.NORMAL);
        	deleteCreditCardTask.setCallback(deleteCreditCardCallback);
        	deleteCreditCardTask.execute(id);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result;
		
		switch (item.getItemId()) {

			// The action bar home button behaves the same as back.
			case(android.R.id.home):
				
				onBackPressed();
				result = true;
				break;
				
			default:
				
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		
		// Result 0 is RESULT_CANCELED.
		setResult(0, new Intent());
		finish();
	}
	
	/**
	 * Called with the card chosen for deletion; it opens the confirmation dialog 104.
	 */
	@Override
	public void onCardSelected(CreditCard creditCard) {
		
		selectedCard = creditCard;
		showDialog(104);
	}
	
	/**
	 * Sends the user to the card form or the card chooser, by the same rule as after an empty
	 * load.
	 */
	@Override
	public void onCompleted() {
		
		 routeToCardEntry();
	}
	
	public void onCreditCardAccept(View view) {
		
		// Ver cual tarjeta está seleccionada para tomar su id
		int i;
		CreditCard selectedCreditCard = null;
		
		// Scans the selected flags; if more than one card were marked, the last one would win.
		// With no selected card, dialog 60 shows no_card_selected.
		for (i = 0; i < creditCards.size(); i++) {
			CreditCard creditCard = creditCards.get(i);
			if (creditCard.isSelected())
				selectedCreditCard = creditCard;
		}
		
		if(selectedCreditCard != null){

			if(requiresSecurityCode()){
				
				// getChildAt uses the position among visible rows, so the first visible position is
				// subtracted from selectedCardIndex.
				View row = listView.getChildAt(selectedCardIndex - listView.getFirstVisiblePosition());
				// getChildAt returns null for a row that is scrolled out of view, and that case is
				// reported as an invalid security code. Example: index 5 with first visible
				// position 3 reads child 2.
				if (row == null) {
					dialogMessage = getString(R.string.invalid_security_code);
					showDialog(60);
					return;
				}
				EditText text = (EditText)row.findViewById(R.id.security_code_input);
				String securityCode = text.getText().toString().trim();
				
				// Validation depends on the card type; a failure marks the field with the error
				// background and focuses it, and the card is left unchanged.
				if (!CardValidator.isValidSecurityCode(securityCode, selectedCreditCard.getCardType())) {
					
					dialogMessage = getString(R.string.invalid_security_code);
					showDialog(60);
					text.setBackgroundResource(R.drawable.edit_text_error);
					text.requestFocus();
					return;
				}else{
					selectedCreditCard.setSecurityCode(securityCode);
				}
			}

			if(selectedPaymentMethod != null && selectedPaymentMethod.getUiType().equals(getString(R.string.ui_type_mercadopago))){
			
				// The progress dialog is created once and reused on later attempts;
				// createCardToken or its callbacks dismiss it.
				if (progressDialog == null){
					
					progressDialog = new ProgressDialog(this, R.style.progress_dialog_theme);
					progressDialog.setIndeterminate(true);
			        progressDialog.setCancelable(false);
			        progressDialog.show();
			        progressDialog.setContentView(R.layout.progress_dialog);
				}else{
		        	progressDialog.show();
		        }
				
				createCardToken(selectedCreditCard);
				
			}else{
			
				// Tarjeta de crédito
				for (int j = 0; j < restaurant.getPaymentMethods().size(); j++) {
					// Copies the matching restaurant method into the session along with the card
					// id and card. If no method matches, the session keeps its previous payment
					// method and the activity still returns.
					if (restaurant.getPaymentMethods().get(j).getId().equals(selectedCreditCard.getPaymentMethod().getId())) {
						session.setPaymentMethod(restaurant.getPaymentMethods().get(j));
						session.getPaymentMethod().setCardId(selectedCreditCard.getId());
						session.setCreditCard(selectedCreditCard);
					}
				}
				
				GtmEventTracker.getInstance().trackPaymentMethodChosen(PaymentMethodOnlineCreditCardManagerActivity.this, session, restaurant, session.getPaymentMethod());
				returnWithSession();
			}
		}else{
			dialogMessage = getString(R.string.no_card_selected);
			showDialog(60);
		}
	}
	
	private void createCardToken(final CreditCard card){
		
		// Combines the provider's card id with the security code that onCreditCardAccept just
		// stored on the card.
		SavedCardToken token = new SavedCardToken(card.getProviderCardId(), card.getSecurityCode());
		
		// mercadoPago is null when the client was never built, for example after initMercadoPago
		// threw an exception.
		if (mercadoPago == null) {
			progressDialog.dismiss();
			dialogMessage = getString(R.string.online_payment_error);
			showDialog(60);
			return;
		}
		
		// On success the token id and card type go into the session before returning; on failure
		// the user stays here and sees error dialog 60.
		mercadoPago.createToken(token, new Callback<Token>() {
            @Override
            public void success(Token token, Response response) {
            	
            	progressDialog.dismiss();
            	session.setUserCreditCardToken(token.getId());
        		session.setUserCreditCardType(card.getCardType());
        		returnWithOnlinePayment();
            }

            @Override
            public void failure(RetrofitError error) {
            	
            	progressDialog.dismiss();
            	dialogMessage = getString(R.string.online_payment_error);
    			showDialog(60);
            }
        });
	}
	
	/**
	 * Returns RESULT_OK with the updated session to the caller.
	 */
	private void returnWithSession(){
		
		Intent intent = new Intent();
		intent.putExtra("extra_session", session);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void returnWithOnlinePayment(){
		
		// Uses the restaurant method of the MercadoPago UI type; if several match, the last one
		// wins.
		for (int j = 0; j < restaurant.getPaymentMethods().size(); j++) {
			if (restaurant.getPaymentMethods().get(j).getUiType().equals(getString(R.string.ui_type_mercadopago))) {
				session.setPaymentMethod(restaurant.getPaymentMethods().get(j));
			}
		}
		
		GtmEventTracker.getInstance().trackPaymentMethodChosen(PaymentMethodOnlineCreditCardManagerActivity.this, session, restaurant, session.getPaymentMethod());
		Intent intent = new Intent();
		intent.putExtra("extra_session", session);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try {
			// Returning from the chooser with RESULT_OK reloads the cards. A cancel from the
			// chooser leaves only when the list is empty, since no cards were loaded.
			if (RESULT_OK == resultCode && 105 == requestCode) {
				
				startTracking();
				
			} else if (RESULT_OK == resultCode && 113 == requestCode) {
				
				startTracking();
				
			} else if (RESULT_CANCELED == resultCode && 113 == requestCode) {
				
				if (creditCards != null && creditCards.size() == 0) {
					onBackPressed();
				}
			}else if ((RESULT_OK == resultCode || RESULT_CANCELED == resultCode) && 92 == requestCode) {
				
				// Request 92 may return no data, which is treated as no session. Any exception here
				// is caught by the surrounding try.
				Session s = data != null ? (Session)data.getSerializableExtra("extra_session") : null;
				
				if(s != null){
					session = s;
				}else{
					session.setCreditCard(null);
				}
				
				// All cards are deselected, then the card returned by the form is placed first.
				// Example: [a, b, extra] plus returned card n gives [n, a, b, extra].
				for(int j = 0; j < creditCards.size(); j++){
				
					creditCards.get(j).setSelected(false);
				}
				
				// With an empty list, the returned card is added together with a new
				// CreditCard(true) entry, and the list is made visible.
				if(creditCards.size() == 0 && session != null && session.getCreditCard() != null){
					
					creditCardsContainer.setVisibility(View.VISIBLE);
					creditCards.add(session.getCreditCard());
					creditCards.add(new CreditCard(true));
					
				}else{
				
					if(session != null && session.getCreditCard() != null){
						creditCards.add(0, session.getCreditCard());
					}
				}
				
				// A new adapter is built over the rebuilt list. If the list is still empty, there
				// is nothing to choose and the activity goes back.
				selectedCardIndex = 0;
				adapter = new CreditCardAdapter(this, creditCards, this, this, session.getUserName(), session.getUserLastName(), robotoLight, robotoRegular, robotoBold, requiresSecurityCode());
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				if(creditCards.size() == 0){
					onBackPressed();
				}
				
			} else if (118 == resultCode) {
				
				// The 118 and 120 checks test only the result code, so they apply to any request
				// code.
				cancelAndReturn();
			} else if (120 == resultCode) {
				
				// Result 120 carries a session from the child activity; it is passed straight back
				// with RESULT_OK.
				session = (Session)data.getSerializableExtra("extra_session");
				returnWithSession();
			} else {
				
				super.onActivityResult(requestCode, resultCode, data);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs after initApplication and repeats whichever call lastTaskName names: the card fetch, or
	 * the deletion of pendingDeleteCardId.
	 */
	@Override
	public void onTrackingFinished() {
		
		if(lastTaskName.equals("mGetCreditCardsTask")){
			startTracking();
		}else if(lastTaskName.equals("mDeleteCreditCardTask")){
			deleteCreditCard(pendingDeleteCardId);
		}
	}
	
	/**
	 * True only for the online card, MercadoPago and secure online card UI types; false when no
	 * payment method was passed.
	 */
	private boolean requiresSecurityCode(){
		return (selectedPaymentMethod != null && (selectedPaymentMethod.getUiType().equals(getString(R.string.ui_type_online_card)) || selectedPaymentMethod.getUiType().equals(getString(R.string.ui_type_mercadopago)) || selectedPaymentMethod.getUiType().equals(getString(R.string.ui_type_online_card_secure))));
	}
}

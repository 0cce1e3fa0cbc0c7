/*
 * Collects a feedback message, plus an email when the session has no user hash, checks both when
 * send is pressed and posts them as a "rateno" contact message. The session comes from saved state
 * or the launching intent, is kept across recreation and is handed back to the caller on back or
 * home. onCreate binds the views and calls applyLoginResult, which attaches text watchers that
 * clear an error once its field is fixed. onRateNoClick validates and calls startTracking, which
 * builds the contact task around the shared callback. The callback shows the success layout and
 * sets the don't-show-again preference, or on failure hides the overlay and shows dialog 59.
 */
package com.privodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.Country;
import com.privodex.model.Session;
import com.privodex.services.contactmanager.ContactMessageResult;
import com.privodex.services.contactmanager.ContactMessageTask;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.utils.EmailValidator;
import com.privodex.utils.AppPreferences;

import unnamed.R;

public class RateNoActivity extends BaseActivity {
	// widgets

	RelativeLayout loadingOverlay;
	RelativeLayout successLayout;
	
	EditText emailInput;
	ImageView clearEmailButton;
	EditText messageInput;
	
	TextView headerLabel;
	TextView subheaderLabel;
	TextView captionLabel;
	TextView emailError;
	TextView messageError;
	TextView titleLabel;
	
	Button sendButton;
	Country country;
	
	ViewGroup rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_no);	
	
		rootView = (ViewGroup) findViewById(R.id.rate_no_root);
		setupCustomActionBar(getString(R.string.rate_no_title), false, rootView, false);
		
		// session
		
		Intent intent = this.getIntent();
		
		// Saved state wins over the intent extra, so a session replaced later, for example by
		// onActivityResult, survives recreation. The country is always read from the intent.
		if(savedInstanceState != null)
			session = (Session)savedInstanceState.getSerializable("extra_session");
		else
			session = (Session)intent.getSerializableExtra("extra_session");
		
		country = (Country)intent.getSerializableExtra("extra_country");
		
		loadingOverlay = (RelativeLayout) findViewById(R.id.rate_no_loading_overlay);
		emailInput = (EditText) findViewById(R.id.rate_no_email_input);
		clearEmailButton = (ImageView) findViewById(R.id.rate_no_clear_email);
		messageInput = (EditText) findViewById(R.id.rate_no_message_input);
		headerLabel = (TextView) findViewById(R.id.rate_no_header);
		subheaderLabel = (TextView) findViewById(R.id.rate_no_subheader);
		emailError = (TextView) findViewById(R.id.rate_no_email_error);
		messageError = (TextView) findViewById(R.id.rate_no_message_error);
		successLayout = (RelativeLayout) findViewById(R.id.rate_no_success);
		titleLabel = (TextView) findViewById(R.id.rate_no_title);
		captionLabel = (TextView) findViewById(R.id.rate_no_caption);
		sendButton = (Button) findViewById(R.id.rate_no_send_button);
		
		sendButton.setTypeface(robotoMedium);	
		captionLabel.setTypeface(robotoLight);
		emailInput.setTypeface(robotoLight);
		messageInput.setTypeface(robotoLight);
		headerLabel.setTypeface(robotoRegular);
		subheaderLabel.setTypeface(robotoRegular);
		titleLabel.setTypeface(robotoMedium);
		emailError.setTypeface(robotoLight);
		messageError.setTypeface(robotoLight);
		
		// With no user hash the email field is made visible and focused, since it must be filled
		// in. Otherwise the message field gets focus and the session email is sent instead.
		if(session.getUserHash() == null) {
			emailInput.setVisibility(View.VISIBLE);
			emailInput.requestFocus();
		}
		else {			
			messageInput.requestFocus();
		}
		
		// Attaches the text watchers, so it must run after the views above are bound.
		applyLoginResult();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes the session a child activity hands back, so later sends and the result returned on
		// back use it.
		session = (Session) data.getSerializableExtra("extra_session");
		super.onActivityResult(requestCode, resultCode, data);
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
		// Only the stored intent is replaced. Session and country were read in onCreate and are
		// not read again here.
		setIntent(intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written under the same key that onCreate reads first.
		outState.putSerializable("extra_session", session);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch(item.getItemId()) {
		// Home goes through onBackPressed, so the caller gets the session the same way as with the
		// back key.
		case android.R.id.home:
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
		try {
			// Hides the keyboard using the overlay's window token. A failure is only printed, so
			// finishing still happens.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(loadingOverlay.getWindowToken(), 0);			
		}
		
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		Intent result = new Intent();
		result.putExtra("extra_session", session);			
		// The result code is always RESULT_CANCELED; the session travels only as the extra.
		setResult(Activity.RESULT_CANCELED, result);		
		finish();		
	}

	/**
	 * Null until the first send; each startTracking call replaces it with a new task.
	 */
	private ContactMessageTask contactTask;
	private ServiceTaskCallback<ContactMessageResult> contactCallback = new ServiceTaskCallback<ContactMessageResult>() {
		
		@Override
		public void onSuccess(ContactMessageResult response) {
			onContactResult(response);
		}
		
		// The success UI is shown for any response, null or any code, and the don't-show-again
		// preference is set each time. Only a responseCode of 0 logs the event.
		public void onContactResult(ContactMessageResult response) {
			if(response != null)	{
				if(response.responseCode == 0) {
					logEvent("ContactMessage", "");	
				}
			}
			
			hideKeyboard();	
			AppPreferences.setDontShowAgain(getApplicationContext(), true);
			loadingOverlay.setVisibility(View.INVISIBLE);
			successLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onFail() {
			try {
				// Hides the overlay and shows dialog 59; any exception here is swallowed.
				loadingOverlay.setVisibility(RelativeLayout.GONE);
				showDialog(59);
			}
			
			catch(Exception ex) { }
		}
		
		@Override				
		public void onRefreshToken() { initApplication(); }
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels the latest task and its dialog when the activity is destroyed. There is nothing
		// to cancel if nothing was sent.
		if(contactTask != null) {
			contactTask.cancelDialog();
			contactTask.cancel(true);
		}
	}
	
	public void onRateNoClick(View view) {
		boolean sendMessage = true;
		String email = emailInput.getText().toString();
		String comment = messageInput.getText().toString();
		
		// Both errors are hidden first, so each check below starts clean. If both fields fail, the
		// email check runs last and focus ends on the email field.
		emailError.setVisibility(View.INVISIBLE);
		messageError.setVisibility(View.INVISIBLE);
		
		// Trimmed, so a message of only spaces counts as empty. For example "   " fails while "
		// ok" passes.
		if(comment.trim().equals("")) {
			messageInput.setBackgroundResource(R.drawable.field_background_error);
			messageInput.requestFocus();
			messageError.setText(getString(R.string.error_empty_message));
			messageError.setVisibility(View.VISIBLE);
			sendMessage = false;
		}
		else {
			messageError.setVisibility(View.INVISIBLE);
			messageInput.setBackgroundResource(R.drawable.field_background_normal);
		}
		
		// The email is checked only when the field is asked for (no user hash); a logged-in user's
		// session email is sent instead.
		if(session.getUserHash() == null && !EmailValidator.isValidEmail(email)) {
			emailError.setText(getString(R.string.error_invalid_email));
			emailError.setVisibility(View.VISIBLE);
			clearEmailButton.setVisibility(ImageView.VISIBLE);
			emailInput.setBackgroundResource(R.drawable.field_background_error);
			emailInput.requestFocus();
			sendMessage = false;
		}
		else {
			emailError.setVisibility(View.INVISIBLE);
			clearEmailButton.setVisibility(ImageView.GONE);
		}
		
		// The message is sent only if both checks passed.
		if(sendMessage)
			startTracking();
	}
	
	private void applyLoginResult() {
		// The email watcher is attached only when the email field is shown (no user hash); the
		// message watcher is always attached.
		if(session.getUserHash() == null) {			
			emailInput.addTextChangedListener(new TextWatcher() {
				
				@Override					
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The error is cleared only while it shows the invalid-email text and the
					// field now holds a valid address or is empty. Any other error text is left
					// alone.
					if(emailError.getVisibility() == TextView.VISIBLE) {
						if(emailError.getText().toString().equals(getString(R.string.error_invalid_email))) {
							if(EmailValidator.hasValidEmail(emailInput) || emailInput.getText().toString().equals("")) {
								clearEmailButton.setVisibility(ImageView.GONE);
								emailInput.setBackgroundResource(R.drawable.field_background_normal);
								emailError.setVisibility(View.INVISIBLE);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void afterTextChanged(Editable s) { }
				}				
			);
		}
		
		
		messageInput.addTextChangedListener(new TextWatcher() {

			@Override					
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(messageError.getVisibility() == TextView.VISIBLE) {
					if(messageError.getText().toString().equals(getString(R.string.error_empty_message))) {
						// Untrimmed, so any typed character, even a space, clears the
						// empty-message error, while onRateNoClick checks the trimmed text.
						if(!messageInput.getText().toString().equals("")) {
							messageError.setVisibility(View.INVISIBLE);
							messageInput.setBackgroundResource(R.drawable.field_background_normal);
						}						
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});		
	}
	
	public void onCancelEmailClick(View view) {
		emailInput.setBackgroundResource(R.drawable.field_background_normal);
		// Resets the field to its normal look, hides the clear button and the error, and puts
		// focus back on it.
		emailInput.setText("");
		
		clearEmailButton.setVisibility(ImageView.GONE);
		
		emailInput.requestFocus();
		emailError.setVisibility(View.INVISIBLE);
		
	}
	
	private void startTracking() {
		contactTask = new ContactMessageTask(this, JSONClient.DialogType.NORMAL);
		contactTask.setCallback(contactCallback);
		// When the session has a user hash the session email is sent, not the field text.
		String emailContact = session.getUserHash() == null ? emailInput.getText().toString() : session.getUserEmail();
		String messageContact = messageInput.getText().toString();
		String remoteMethodName = "rateno";
		// Stays 0 if the lookup below throws, for example with no selected country and no country
		// extra.
		Long countryId = 0l;
		
		try {
			countryId = session.getSelectedCountry() != null ? session.returnCountryId() : country.getId();
		}
		
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Arguments are passed in this order: method name, email, country id, message.
		contactTask.execute(remoteMethodName, emailContact, countryId, messageContact);
	}
	
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// A failure is only printed, so the callback still goes on to show the success layout.
			imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);			
		}
		
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onTrackingFinished() {
		// Sends again with the current field text and skips the checks in onRateNoClick.
		startTracking();
	}
}

/*
 * Collects the name of a missing city, a comment and an email, checks the city and email when send
 * is pressed and posts them as a "city" contact message. The message text also carries the country
 * name stored in preferences. The session comes from saved state or the launching intent and is
 * handed back to the caller on back or home. startTracking attaches text watchers that clear an
 * error once its field is fixed, and applyLoginResult hides the keyboard. onReportCityClick
 * validates and calls sendCityReport, whose callback replaces the form with the success layout or
 * shows dialog 59 on failure.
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

public class ReportCityActivity extends BaseActivity {
	RelativeLayout formLayout;
	RelativeLayout loadingOverlay;
	RelativeLayout successLayout;
	RelativeLayout mainLayout;
	
	EditText cityInput;
	EditText commentInput;
	EditText emailInput;
	
	ImageView clearEmailButton;
	
	TextView subtitleLabel;
	TextView headerLabel;
	TextView cityLabel;
	TextView cityError;
	TextView emailError;
	TextView buttonLabel;
	TextView commentLabel;
	TextView footerLabel;
	
	Button sendButton;
	Country country;
	
	ViewGroup rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_city);
		
		rootView = (ViewGroup) findViewById(R.id.report_city_root);
		setupCustomActionBar(getString(R.string.report_city_title), false, rootView, false);
		Intent intent = this.getIntent();
		
		// Saved state wins over the intent extra, so a replaced session survives recreation. The
		// country is always read from the intent.
		if(savedInstanceState != null)
			session = (Session)savedInstanceState.getSerializable("extra_session");
		else
			session = (Session)intent.getSerializableExtra("extra_session");

		country = (Country)intent.getSerializableExtra("extra_country");
		
		formLayout = (RelativeLayout) findViewById(R.id.report_city_form);
		mainLayout = (RelativeLayout) findViewById(R.id.report_city_main);
		cityInput = (EditText) findViewById(R.id.report_city_city_input);
		emailInput = (EditText) findViewById(R.id.report_city_email_input);
		clearEmailButton = (ImageView) findViewById(R.id.report_city_clear_email);
		
		commentInput = (EditText) findViewById(R.id.report_city_comment_input);
		emailError = (TextView) findViewById(R.id.report_city_email_error);
		cityError = (TextView) findViewById(R.id.report_city_city_error);
		successLayout = (RelativeLayout) findViewById(R.id.report_city_success);
		buttonLabel = (TextView) findViewById(R.id.report_city_button_label);
		commentLabel = (TextView) findViewById(R.id.report_city_comment_label);
		cityLabel = (TextView) findViewById(R.id.report_city_city_label);
		sendButton = (Button) findViewById(R.id.report_city_send_button);
		
		sendButton.setTypeface(robotoMedium);
		cityLabel.setTypeface(robotoLight);
		cityInput.setTypeface(robotoLight);
		emailInput.setTypeface(robotoLight);
		commentInput.setTypeface(robotoLight);
		buttonLabel.setTypeface(robotoMedium);
		commentLabel.setTypeface(robotoLight);
		emailError.setTypeface(robotoLight);
		cityError.setTypeface(robotoLight);
		
		subtitleLabel = (TextView) findViewById(R.id.report_city_subtitle);
		footerLabel = (TextView) findViewById(R.id.report_city_footer);
		headerLabel = (TextView) findViewById(R.id.report_city_header);
		
		subtitleLabel.setTypeface(robotoRegular);
		footerLabel.setTypeface(robotoRegular);
		headerLabel.setTypeface(robotoRegular);
		
		// Attaches the email and city watchers. It must come after the findViewById calls, since
		// the watchers use those views.
		startTracking();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes the session a child activity hands back for later sends and for the result on
		// back.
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
		// Only the stored intent is replaced. Session and country are not read again.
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
		// Home goes through onBackPressed, so the session is returned the same way as with the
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
		// Hides the keyboard, then finishes with RESULT_CANCELED and the session as the extra.
		applyLoginResult();
		
		Intent result = new Intent();
		result.putExtra("extra_session", session);
		setResult(Activity.RESULT_CANCELED, result);
		finish();
	}

	/**
	 * Null until the first send; each sendCityReport call replaces it.
	 */
	private ContactMessageTask contactTask;
	private ServiceTaskCallback<ContactMessageResult> contactCallback = new ServiceTaskCallback<ContactMessageResult>() {
		
		@Override
		public void onSuccess(ContactMessageResult response) {
			onContactResult(response);
		}
		
		// A responseCode of 0, a report that was not accepted, logs the event and is handled as a
		// failure; any other response swaps the form for the success layout.
		public void onContactResult(ContactMessageResult response) {
			if(response != null && response.responseCode == 0) {
				logEvent("ContactMessage", "");	
				onFail();
				return;
			}

			// A null response also takes this path. It hides the keyboard, then hides the form and
			// shows the success layout.
			applyLoginResult();
			formLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onFail() {
			try {
				// onCreate never binds loadingOverlay, so without this check the call would throw.
				// The empty catch would then swallow that throw and the dialog would never show.
				if(loadingOverlay != null)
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

		// Cancels the latest task and its dialog when the activity is destroyed.
		if(contactTask != null) {
			contactTask.cancelDialog();
			contactTask.cancel(true);
		}
	}
	
	private void applyLoginResult() {
		try {
			// Uses the city field's window token. A failure is only printed, so callers still go
			// on to finish or show success.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(cityInput.getWindowToken(), 0);
		}
		
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	private void startTracking() {
		emailInput.addTextChangedListener(new TextWatcher() {
			@Override					
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clears the error only while it shows the invalid-email text and the field is now
				// valid or empty.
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
		});
		
		cityInput.addTextChangedListener(new TextWatcher() {
			@Override					
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(cityError.getVisibility() == TextView.VISIBLE) {
					if(cityError.getText().toString().equals(getString(R.string.error_empty_city))) {
						// Untrimmed, so any typed character, even a space, clears the empty-city
						// error, while onReportCityClick checks the trimmed text.
						if(!cityInput.getText().toString().equals("")) {
							cityError.setVisibility(View.INVISIBLE);
							cityInput.setBackgroundResource(R.drawable.field_background_normal);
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
		emailInput.setText("");
		
		clearEmailButton.setVisibility(ImageView.GONE);
		
		emailInput.requestFocus();
		
		// The email error is hidden only when the city is not blank. For example, a city of "   "
		// leaves the error showing.
		if(!cityInput.getText().toString().trim().equals("")) {
			emailError.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onReportCityClick(View view) {
		boolean sendMessage = true;
		String cityName = cityInput.getText().toString();
		String email = emailInput.getText().toString();
		
		// Both errors are hidden first. If both fields fail, the email check runs last, so focus
		// ends on the email field.
		emailError.setVisibility(View.INVISIBLE);
		cityError.setVisibility(View.INVISIBLE);
		
		// Trimmed, so a city of only spaces counts as empty.
		if(cityName.trim().equals("")) {
			cityError.setText(getString(R.string.error_empty_city));
			cityError.setVisibility(View.VISIBLE);
			cityInput.setBackgroundResource(R.drawable.field_background_error);
			cityInput.requestFocus();
			sendMessage = false;
		}
		else {
			cityError.setVisibility(View.INVISIBLE);
		}
		
		// Unlike the rate-no form, there is no exception for sessions with a user hash: every send
		// needs a valid address in the field.
		if(!EmailValidator.isValidEmail(email)) {
			emailError.setText(getString(R.string.error_invalid_email));
			emailError.setVisibility(View.VISIBLE);
			clearEmailButton.setVisibility(ImageView.VISIBLE);
			emailInput.setBackgroundResource(R.drawable.field_background_error);
			emailInput.requestFocus();
			sendMessage = false;
		}
		else {			
			emailError.setVisibility(View.INVISIBLE);
		}
		
		// Sent only if both checks passed.
		if(sendMessage)
			sendCityReport();
	}
	
	private void sendCityReport() {
		contactTask = new ContactMessageTask(this, JSONClient.DialogType.NORMAL);
		contactTask.setCallback(contactCallback);
		String emailContact = emailInput.getText().toString();
		
		// The country for the message text comes from preferences, not from the session or the
		// intent.
		Country selectedCountry = AppPreferences.getCountry(getApplicationContext());
		// Builds the fixed prefix, then the country name in parentheses, a space, the city, ". "
		// and the comment. For example, country Peru, city Cusco and an empty comment give the
		// prefix plus "(Peru) Cusco. ". With no stored country or name, a fixed notice takes the
		// place of the name.
		String messageContact = selectedCountry != null && selectedCountry.getName() != null ? "ComidaExpress no tiene la ciudad: " + "(" + selectedCountry.getName() + ")" + " " + cityInput.getText().toString() + ". " + commentInput.getText().toString() : "ComidaExpress no tiene la ciudad: " + "(Ocurrió algún problema al detectar el país)" + " " + cityInput.getText().toString() + ". " + commentInput.getText().toString();
		
		String remoteMethodName = "city";
		// Stays 0 if the lookup below throws, for example with no selected country and no country
		// extra.
		Long countryId = 0l;
		
		try {
			countryId = session.getSelectedCountry() != null ? session.returnCountryId() : country.getId();
		}
		
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Arguments are passed in this order: method name, email, country id, message text.
		contactTask.execute(remoteMethodName, emailContact, countryId, messageContact);
	}
	
	@Override
	public void onTrackingFinished() {
		// Sends again with the current field text and skips the checks in onReportCityClick.
		sendCityReport();
	}
}

/*
 * Shows a payment provider's card-registration page in a WebView for the session's user. It
 * returns RESULT_OK once a page whose URL carries the success token finishes loading, and
 * RESULT_CANCELED on back or timeout. onCreate picks the URL prefix, title and token from the
 * payment method's UI type, then loads the prefix with the user hash appended. The inherited
 * calendar field holds the time of the last resume, restore or state save. applyLoginResult
 * cancels once at least ApiConfig.maxAttempts minutes have passed since then, and otherwise resets
 * it.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privodex.model.PaymentMethod;
import com.privodex.model.Session;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unnamed.R;

public class GatewayCreditCardWebViewActivity extends BaseActivity {

	String baseUrl = "";
	String successToken = "";
	String loadTrigger = "";
	ViewGroup container;
	String title = "";
	PaymentMethod paymentMethod;

	/**
	 * Guards startTracking so the result is set and finish is called once, even if several pages
	 * finish with the token.
	 */
	private boolean finished = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_gateway_credit_card_web_view);

		container = (ViewGroup)findViewById(R.id.container);
		Intent intent = getIntent();

		// After a restore, the session, payment method and last-seen time come from the saved
		// state, and the timeout is checked at once.
		if(savedInstanceState != null) {

			session = (Session) savedInstanceState.getSerializable("extra_session");
			paymentMethod = (PaymentMethod) savedInstanceState.getSerializable("payment_method_online_selected");
			calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
			applyLoginResult();
		} else {

			session = (Session) intent.getSerializableExtra("extra_session");
			paymentMethod = (PaymentMethod) intent.getSerializableExtra("payment_method_online_selected");
			calendar = Calendar.getInstance();
		}

		// Only the visa and edenred UI types set a URL; for any other type baseUrl stays empty.
		if(paymentMethod.getUiType().equals(getString(R.string.ui_type_visa))) {

			loadTrigger = "loadVisa";
			title = getString(R.string.visa_title);
			successToken = "visaOk";
			if(AppPreferences.isProd(this)) {

				// Production and test URLs differ only in the query prefix placed before the user
				// hash.
				baseUrl = session.getVisaNetItem(AppPreferences.isProd(this)).getUrl() + "/?u=";
			} else {

				baseUrl = session.getVisaNetItem(AppPreferences.isProd(this)).getUrl() + "?c=.uy&u=";
			}

		} else if(paymentMethod.getUiType().equals(getString(R.string.ui_type_edenred))) {
			loadTrigger = "loadedenred";
			title = getString(R.string.edenred_title);
			successToken = "edenredOk";
			// The card code is 615, or 616 when the Spanish description mentions restaurant. A 616
			// card in production loads <url>/?u=616_<user hash>.
			int tipoTarjeta = 615;
			if(paymentMethod.getDescriptionES().toLowerCase().contains("restaurant")) {
				tipoTarjeta = 616;
			}
			if(AppPreferences.isProd(this)) {

				baseUrl = session.getEdenredItem(AppPreferences.isProd(this)).getUrl() + String.format("/?u=%d_", tipoTarjeta);
			} else {

				baseUrl = session.getEdenredItem(AppPreferences.isProd(this)).getUrl() + String.format("?c=.uy&u=%d_", tipoTarjeta);
			}

		}

		setupCustomActionBar(title, false, container, false);

		final WebView webView = (WebView) findViewById (R.id.web_view);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView v, String url) {
				Log.i(logTag, url);
				//A URL with the success token means the card was loaded; Edenred also needs the #edenred anchor
				if(url.contains(successToken)) {
                    if(paymentMethod.getUiType().equals(getString(R.string.ui_type_edenred))) {
                        if(url.contains("#edenred")) {
                            v.stopLoading();
                            startTracking();
                        }
                    } else {
                        v.stopLoading();
                        startTracking();
                    }
				}
			}
		});
		// Zoom controls end up disabled, because this call overrides the earlier true.
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(baseUrl + session.getUserHash());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reports success with RESULT_OK and an empty intent; the finished flag makes later calls do
	 * nothing.
	 */
	private void startTracking() {
		if(!finished) {
			finished = true;
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back, the home button and the timeout in applyLoginResult all end here with
		// RESULT_CANCELED.
		this.setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		applyLoginResult();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void applyLoginResult() {
		Calendar actual = Calendar.getInstance();
		// maxAttempts is read as minutes, so 5 gives 300000 ms.
		long diff = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);
		// The gap is measured from the last resume, restore or save. If it is at least that long
		// the screen cancels; otherwise the clock restarts, so only time spent away from the
		// screen counts.
		if (actual.getTime().getTime() - calendar.getTime().getTime() >= diff) {
			onBackPressed();
		} else {
			//reseteo el tiempo para mantenerlo actual
			calendar = Calendar.getInstance();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("extra_session", session);
		outState.putSerializable("payment_method_online_selected", paymentMethod);
		// The current time is both saved and stored in the field, so the timeout counts from when
		// the screen was left.
		Calendar now = Calendar.getInstance();
		outState.putSerializable("calendar_timeout", now);
		calendar = now;
		super.onSaveInstanceState(outState);
	}
}

/*
 * Shows the promotions web page for the current user. State comes from the saved instance state
 * after recreation, otherwise from the intent. When opened from a push, app initialisation runs
 * first and onTrackingFinished continues from there. The page address is built from the country
 * code and user hash, and a user without a hash is sent to login with request 107. Once a hash
 * exists, the page loads in a JavaScript-enabled WebView. The up and back actions behave
 * differently for push launches.
 */
package com.privodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.privodex.model.Session;
import com.privodex.services.core.JSONClient.DialogType;
import com.privodex.utils.AppPreferences;

import unnamed.R;

public class PromotionsActivity extends BaseActivity {

    WebView webView;
    ProgressBar progressBar;
    ViewGroup container;
    String promoUrl = "";
    boolean pushReceived = false;
    /**
     * Country code used when the session has no selected city, both for the bar text and for the
     * page address.
     */
    String countryCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        container = (ViewGroup) findViewById(R.id.container);
        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_bar), PorterDuff.Mode.SRC_IN);

        Intent intent = getIntent();

        // After recreation the saved bundle wins over the intent; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
            pushReceived = savedInstanceState.getBoolean("push_received");
            countryCode = savedInstanceState.getString("extra_country");
        } else {
            session = (Session) intent.getSerializableExtra("extra_session");
            pushReceived = intent.getBooleanExtra("push_received", false);
            countryCode = intent.getStringExtra("extra_country");
        }

        if (pushReceived) {
            // Push launches first run initialisation with the stored user hash.
            // onTrackingFinished, overridden below, then picks the city and calls
            // applyLoginResult.
            super.initApplicationForUrl(AppPreferences.getUserHash(this), DialogType.NORMAL);
        } else {
            applyLoginResult();
        }
    }

    @Override
    public void onTrackingFinished() {
        // With no selected city, the first available country whose code equals countryCode has its
        // id stored as the city id; no match stores nothing.
        if (session.getSelectedCity() == null) {
            for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
                if (session.getAvailableCuntries().get(i).getCode().equals(countryCode)) {
                    AppPreferences.setCityId(this, session.getAvailableCuntries().get(i).getId());
                    break;
                }
            }
        }
        applyLoginResult();
    }

    private void applyLoginResult() {
        // The bar text comes from countryCode when there is no selected city, otherwise from the
        // session's selection.
        if (session.getSelectedCity() == null) {
            setupCustomActionBar(session.getPromoButtonText(countryCode), false, container, false);
        } else {
            setupCustomActionBar(session.getPromoButtonText(), false, container, false);
        }

        startTracking();

        // An empty user hash opens login for result 107, and onActivityResult loads the page after
        // a successful login.
        if (AppPreferences.getUserHash(this).equals("")) {
            Intent intent = new Intent(this, UserLoginRegisterUserInterface.class);
            intent.putExtra("extra_session", session);
            intent.putExtra("register_page", "Promotions");
            startActivityForResult(intent, 107);
        } else {
            loadPromoPage();
        }
    }

    /**
     * Rebuilds promoUrl from the session or countryCode, so it has to run again whenever the
     * session or user hash changes, as onActivityResult does. With code "uy", production puts the
     * encoded code as the first host label and ends with "/?u=" plus the hash. Other environments
     * use a single host and pass ".uy" as the c parameter.
     */
    private void startTracking() {
        String code;
        if (session.getSelectedCity() == null) {
            code = countryCode;
        } else {
            code = session.returnCountryCode();
        }
        String encodedCode = Uri.encode(code);
        if (AppPreferences.isProd(this)) {
            promoUrl = "https://" + encodedCode + ".orders.example" + session.getPromoUrl(code) + "/?u=" + AppPreferences.getUserHash(this) + "&app=android";
        } else {
            promoUrl = "https://dev.orders.example" +  session.getPromoUrl(code) + "?c=." + encodedCode + "&u=" + AppPreferences.getUserHash(this) + "&app=android";
        }
    }

    private void loadPromoPage() {
        webView.getSettings().setBuiltInZoomControls(true);
        // The progress bar shown before loadUrl stays visible until onPageFinished hides it.
        WebViewClient webClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                Log.i(logTag, "Promotions page loaded");
            }
        };
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(promoUrl);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Any result other than a successful login closes the screen, directly when opened from a
        // push and otherwise through onBackPressed.
        if (107 == requestCode && Activity.RESULT_OK == resultCode) {
            // The session returned by login replaces the current one, and the address is rebuilt
            // with the new hash before loading.
            session = (Session) data.getSerializableExtra("extra_session");
            startTracking();
            loadPromoPage();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (pushReceived) {
                finish();
            } else {
                onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem viewItem) {
        boolean selected;

        switch (viewItem.getItemId()) {
            case android.R.id.home:
                // From a push, home starts HomeActivity with the session before finishing;
                // otherwise it only finishes.
                if (pushReceived) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("extra_session", session);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                selected = true;
                break;
            default:
                selected = super.onOptionsItemSelected(viewItem);
                break;
        }
        return selected;
    }

    @Override
    public void onBackPressed() {
        // A push launch sends the whole task to the background instead of closing this screen.
        if (pushReceived) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // putSerializable stores the boolean and the string as objects, and getBoolean and
        // getString read them back under the same keys in onCreate.
        savedInstanceState.putSerializable("extra_session", session);
        savedInstanceState.putSerializable("push_received", pushReceived);
        savedInstanceState.putSerializable("extra_country", countryCode);
        super.onSaveInstanceState(savedInstanceState);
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
}

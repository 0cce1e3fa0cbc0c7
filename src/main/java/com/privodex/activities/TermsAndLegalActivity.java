/*
 * Shows the terms and legal page in a WebView and returns the session when closed. The page URL is
 * WebClient.TERMS_AND_LEGAL followed by the language from session.stampsLang and ".html", so the
 * session must be present before the page loads. The session is restored from saved state or the
 * launching intent and saved again in onSaveInstanceState. Back and the toolbar home button both
 * finish with RESULT_OK and the session.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privodex.model.Session;
import com.privodex.services.core.WebClient;

import unnamed.R;

public class TermsAndLegalActivity extends BaseActivity {

    ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_legal);

        container = (ViewGroup) findViewById(R.id.terms_container);

        Intent intent = getIntent();

        // Saved state wins over the intent, so a recreated activity keeps the session saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
        } else {
            session = (Session) intent.getSerializableExtra("extra_session");
        }
        String lang = session.stampsLang(getApplicationContext());
        setupCustomActionBar(getString(R.string.terms_and_legal_title), false, container, false);
        WebView webView = (WebView) findViewById(R.id.terms_web_view);
        // This client only logs each URL when its page finishes; it does not change how links
        // load.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(logTag, url);
            }
        });
        webView.getSettings().setBuiltInZoomControls(false);
        // JavaScript is turned on for the loaded page, and the built-in zoom controls are off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(WebClient.TERMS_AND_LEGAL + lang + ".html");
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("extra_session", session);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Closing counts as success, and the session goes back unchanged.
        intent.putExtra("extra_session", session);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}

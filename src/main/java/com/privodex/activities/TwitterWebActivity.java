/*
 * Runs a Twitter OAuth sign-in in a WebView and returns the verifier to the caller. The start URL
 * comes from the "AUTH_URL" extra. Each navigation goes through shouldOverrideUrlLoading, which
 * keeps authorize pages in the view and catches the configured callback URL. A callback with a
 * verifier finishes with RESULT_OK and the value under "twitter_oauth". A callback without one, or
 * back, finishes with RESULT_CANCELED.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privodex.utils.ApiConfig;

import unnamed.R;

public class TwitterWebActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_web);

        final String authUrl = (String) getIntent().getSerializableExtra("AUTH_URL");

        WebView webView = (WebView) this.findViewById(R.id.twitter_web_view);
        webView.getSettings().setBuiltInZoomControls(true);

        WebViewClient webClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(logTag, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; true means this method
                // handled it.
                boolean override = false;
                Log.i(logTag, "override");
                // Authorize pages are loaded into the same view by hand and reported as handled.
                if (url.startsWith("http://api.twitter.com/oauth/authorize"
                        + "?oauth_token=")) {
                    view.loadUrl(url);
                    override = true;
                } else if (url.startsWith(ApiConfig.twitterCallbackUrl)) {
                    // 15 is the length of "oauth_verifier="; everything after it, including any
                    // later parameters, is returned. With no such parameter the result is
                    // cancelled, as when the user presses back.
                    int verifierIndex = url.indexOf("oauth_verifier=");
                    if (verifierIndex < 0) {
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                        return override;
                    }
                    String oauth_verifier = url.substring(
                            verifierIndex + 15, url.length());
                    // For "…callback?oauth_token=a&oauth_verifier=xyz" this returns "xyz" and
                    // finishes. override stays false for this branch.
                    returnOAuthVerifier(oauth_verifier);
                }

                return override;
            }

        };

        webView.setWebViewClient(webClient);
        // Loads the sign-in page given by the caller.
        webView.loadUrl(authUrl);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void returnOAuthVerifier(String oAuthVerifier) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("twitter_oauth", oAuthVerifier);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Backing out gives the caller a cancelled result with an empty intent and no verifier.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}

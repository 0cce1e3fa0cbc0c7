/*
 * Shows a full-screen "service not available" message with a single button. Back is swallowed, so
 * onGoBack is the only way off the screen: it clears AppPreferences.forceRefresh and returns
 * RESULT_OK with the launching intent.
 */
package com.privodex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privodex.utils.AppPreferences;

import unnamed.R;

public class ServiceNotAvailableActivity extends BaseActivity {

    ViewGroup rootLayout;
    TextView titleText;
    TextView messageText;
    Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_not_available);

        rootLayout = (ViewGroup) findViewById(R.id.service_not_available_container);
        titleText = (TextView) findViewById(R.id.service_not_available_title);
        messageText = (TextView) findViewById(R.id.service_not_available_message);
        retryButton = (Button) findViewById(R.id.go_back_button);

        titleText.setTypeface(robotoMedium);
        messageText.setTypeface(robotoLight);
        retryButton.setTypeface(robotoMedium);

        // Sets up the action bar with an empty title.
        setupCustomActionBar("", false, rootLayout, false);
    }

    @Override
    public void onBackPressed() {
        // no-op
    }

    public void onGoBack(View view) {
        AppPreferences.forceRefresh = false;
        // The launching intent is handed back as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}

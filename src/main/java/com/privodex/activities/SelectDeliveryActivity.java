/*
 * Lets the user choose pickup or delivery and writes the choice into the session returned to the
 * caller. The session comes from saved state or the launching intent. Each button label has two
 * parts: a label in roboto medium and a description in roboto light. When the home tutorial has
 * not been seen and the app is not in test mode, applyLoginResult shows a tutorial overlay.
 * startTracking hides it again after onCanceltutorialClick records it as seen.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;

import unnamed.R;

public class SelectDeliveryActivity extends BaseActivity {

    Button deliveryButton;
    Button pickupButton;
    TextView hintText;
    View tutorialView;
    ImageView arrowImage;
    RelativeLayout tutorialLayout;
    /**
     * True while the tutorial overlay is up; applyLoginResult sets it and startTracking clears it.
     */
    boolean tutorialShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_delivery);

        pickupButton = (Button) findViewById(R.id.pickup_button);
        deliveryButton = (Button) findViewById(R.id.delivery_button);

        Intent intent = getIntent();

        // Unlike the other screens here, this one does not save the session in
        // onSaveInstanceState, so this branch depends on another class putting the session under
        // this key.
        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
        } else {
            session = (Session) intent.getSerializableExtra("extra_session");
        }
        // Both spans get an empty family string; the Typeface passed in sets the font of each
        // part.
        CustomTypefaceSpan typefaceSpan1 = new CustomTypefaceSpan("",robotoMedium);
        CustomTypefaceSpan typefaceSpan2 = new CustomTypefaceSpan("",robotoLight);
        SpannableString spanPickup = SpannableBuilder.buildLabeledConcatenatedSpannable(this,
                getString(R.string.pickup_label) , getString(R.string.pickup_description), typefaceSpan1, typefaceSpan2);
        pickupButton.setText(spanPickup);
        SpannableString spanDelivery = SpannableBuilder.buildLabeledConcatenatedSpannable(this,
                getString(R.string.delivery_label) , getString(R.string.delivery_description), typefaceSpan1, typefaceSpan2);
        deliveryButton.setText(spanDelivery);


        tutorialView = findViewById(R.id.tutorial_overlay);
        arrowImage = (ImageView) findViewById(R.id.tutorial_arrow);
        hintText = (TextView) findViewById(R.id.tutorial_hint);
        tutorialLayout = (RelativeLayout) findViewById(R.id.tutorial_layout);

        // Shown on each launch until onCanceltutorialClick stores the tutorial as seen; it is
        // never shown in test mode.
        if (!AppPreferences.isHomeTutorialSeen(this) && !AppPreferences.isTest(this)) {
            applyLoginResult();
        }
    }

    /**
     * Pickup and delivery differ only in the delivery type they store before returning the session
     * with RESULT_OK.
     */
    public void onButtonSelectPickupClick(View v) {
        session.setHomeResultsDeliveryType(Restaurant.DeliveryType.PICK_UP);

        Intent intent = new Intent();
        intent.putExtra("extra_session", session);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onButtonSelectDeliveryClick(View v) {
        session.setHomeResultsDeliveryType(Restaurant.DeliveryType.DELIVERY);

        Intent intent = new Intent();
        intent.putExtra("extra_session", session);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Leaving without a choice resets the type to ALL, and the session is still returned with
        // RESULT_CANCELED.
        session.setHomeResultsDeliveryType(Restaurant.DeliveryType.ALL);
        intent.putExtra("extra_session", session);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar's home button behaves like back.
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

    /**
     * Shows the tutorial overlay. It removes the up navigation, so the overlay's cancel control is
     * the way out, tints the toolbar, and brings the overlay in front of the buttons.
     */
    private void applyLoginResult() {
        tutorialShown = true;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(null);
        toolbar.setBackgroundColor(getResources().getColor(R.color.tutorial_toolbar));
        arrowImage.setVisibility(View.GONE);
        tutorialView.setVisibility(View.VISIBLE);
        tutorialLayout.setVisibility(View.VISIBLE);
        tutorialLayout.bringToFront();

        // Window.setStatusBarColor exists from Lollipop on, so older versions keep their status
        // bar color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.tutorial_toolbar));
        }
    }

    /**
     * Undoes applyLoginResult: hides the overlay, restores the default toolbar color and the up
     * navigation, and shows the arrow again. Any exception is only printed.
     */
    private void startTracking() {
        try {
            tutorialShown = false;
            tutorialView.setVisibility(View.GONE);
            tutorialLayout.setVisibility(View.GONE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_default));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            arrowImage.setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_default));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the tutorial as seen before hiding it, so it does not appear on later launches.
     */
    public void onCanceltutorialClick(View view) {
        AppPreferences.setHomeTutorialSeen(this, true);
        startTracking();
    }

}

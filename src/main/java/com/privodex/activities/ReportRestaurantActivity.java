/*
 * Collects an email, name and comment for reporting a restaurant, checks them when the send button
 * is pressed, and posts a contact message. The message text is built from the restaurant count,
 * the city and the stored location selection. onCreate restores session and restaurantCount from
 * the saved bundle or the launching intent, and onSaveInstanceState writes the same two keys back.
 * onReportRestaurantClick decides whether sendContactMessage runs; its ContactMessageTask reports
 * to contactCallback, which either shows dialog 59 or swaps the form for the success layout. Text
 * watchers clear each field's error once the input is acceptable, and onTrackingFinished sends the
 * message again.
 */
package com.privodex.activities;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privodex.model.Address;
import com.privodex.model.Area;
import com.privodex.model.Country;
import com.privodex.model.Session;
import com.privodex.model.Street;
import com.privodex.services.contactmanager.ContactMessageResult;
import com.privodex.services.contactmanager.ContactMessageTask;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.utils.EmailValidator;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;

import unnamed.R;

public class ReportRestaurantActivity extends BaseActivity {

    // Layouts
    ViewGroup contentContainer;
    LinearLayout formLayout;
    LinearLayout successLayout;

    // EditText
    EditText nameField;
    EditText emailField;
    EditText commentField;

    // TextView
    TextView headerText;
    TextView subtitleText;
    TextView nameLabel;
    TextView commentError;
    TextView emailError;
    TextView nameError;
    TextView successText;
    TextView sendLabel;
    TextView footerText;

    // Button
    Button sendButton;

    // Image View
    ImageView emailErrorIcon;

    /**
     * Read only from the launching intent, never from saved state; sendContactMessage uses it only
     * when the session has no selected country.
     */
    Country country;
    /**
     * Count written into the message text; the 0 default is replaced in onCreate by the
     * "resto_quantity" value from the intent or the saved bundle.
     */
    int restaurantCount = 0;

    /**
     * Holds the latest send task so onDestroy can dismiss its dialog and cancel it; each send
     * replaces it.
     */
    private ContactMessageTask contactTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_restaurant);

        contentContainer = (ViewGroup) findViewById(R.id.report_restaurant_container);
        setupCustomActionBar(getString(R.string.report_restaurant_title), false, contentContainer, false);

        Intent sender = getIntent();
        // A recreated activity takes session and count from the bundle, so a session replaced
        // through onActivityResult survives recreation instead of reverting to the original intent
        // extras.
        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
            restaurantCount = (Integer) savedInstanceState.getSerializable("resto_quantity");
        } else {
            session = (Session) sender.getSerializableExtra("extra_session");
            restaurantCount = (Integer) sender.getSerializableExtra("resto_quantity");
        }

        // Unlike session and count, country is taken from the intent even after recreation.
        country = (Country) sender.getSerializableExtra("extra_country");

        // Referentes ao formulario
        formLayout = (LinearLayout) findViewById(R.id.report_restaurant_form);
        nameField = (EditText) findViewById(R.id.report_restaurant_name);
        emailField = (EditText) findViewById(R.id.report_restaurant_email);
        emailErrorIcon = (ImageView) findViewById(R.id.report_restaurant_email_error_icon);
        commentField = (EditText) findViewById(R.id.report_restaurant_comment);

        // The watchers are added before the error views below are looked up; this works because
        // the watchers read those fields only when text changes later.
        addFieldWatchers();

        commentError = (TextView) findViewById(R.id.report_restaurant_comment_error);
        emailError = (TextView) findViewById(R.id.report_restaurant_email_error);
        nameError = (TextView) findViewById(R.id.report_restaurant_name_error);

        // Referentes a tela de sucesso
        successLayout = (LinearLayout) findViewById(R.id.report_restaurant_success);
        sendLabel = (TextView) findViewById(R.id.report_restaurant_send_label);
        successText = (TextView) findViewById(R.id.report_restaurant_success_text);
        nameLabel = (TextView) findViewById(R.id.report_restaurant_name_label);
        sendButton = (Button) findViewById(R.id.report_restaurant_send_button);

        headerText = (TextView) findViewById(R.id.report_restaurant_header);
        subtitleText = (TextView) findViewById(R.id.report_restaurant_subtitle);
        footerText = (TextView) findViewById(R.id.report_restaurant_footer);
        headerText.setTypeface(robotoRegular);
        subtitleText.setTypeface(robotoRegular);
        footerText.setTypeface(robotoRegular);
        sendButton.setTypeface(robotoMedium);
        nameLabel.setTypeface(robotoLight);
        nameField.setTypeface(robotoLight);
        emailField.setTypeface(robotoLight);
        commentField.setTypeface(robotoLight);

        sendLabel.setTypeface(robotoMedium);
        successText.setTypeface(robotoLight);

        emailError.setTypeface(robotoLight);
        nameError.setTypeface(robotoLight);
        commentError.setTypeface(robotoLight);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adopts the session handed back by the finished child activity before the base class
        // handles the result.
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
        // Only replaces the stored intent; session, count and country already read in onCreate
        // keep their values.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same keys that onCreate reads back when savedInstanceState is not null.
        outState.putSerializable("extra_session", session);
        outState.putSerializable("resto_quantity", restaurantCount);
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's home button goes through onBackPressed, so the keyboard is
                // hidden and the session is returned the same way.
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        // Hiding the keyboard is wrapped so that any failure is only printed and the result is
        // still set and the activity still finishes.
        try {
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(formLayout.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extra_session", session);
        // The result is RESULT_CANCELED on every exit, even after a successful send; the caller
        // still gets the current session under "extra_session".
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the running task's dialog and cancels it so no callback touches the destroyed
        // views.
        if (contactTask != null) {
            contactTask.cancelDialog();
            contactTask.cancel(true);
        }
    }


    /**
     * Runs all three checks on every press rather than stopping at the first failure, so every
     * problem is shown at once. Each failing check sets its message, the error background and
     * focus. The checks run email, name, comment, so focus ends on the last failing field: an
     * invalid email plus an empty comment leaves focus on the comment.
     */
    public void onReportRestaurantClick(View view) {
        String email = emailField.getText().toString();
        String name = nameField.getText().toString();
        String comment = commentField.getText().toString();

        // Stays true only when every check passes; despite its name, it decides whether the
        // message is sent.
        boolean scrollTrigger = true;

        // Clears earlier messages first, so only the problems found by this press stay visible.
        commentError.setVisibility(View.INVISIBLE);
        emailError.setVisibility(View.INVISIBLE);
        nameError.setVisibility(View.INVISIBLE);

        // A failing email also shows the error icon, which only the email field has.
        if(!EmailValidator.isValidEmail(email)) {
            emailError.setText(getString(R.string.report_restaurant_invalid_email));
            emailError.setVisibility(View.VISIBLE);
            emailField.setBackgroundResource(R.drawable.edit_text_error_background);
            emailErrorIcon.setVisibility(View.VISIBLE);
            emailField.requestFocus();
            scrollTrigger = false;
        }else{
            emailError.setVisibility(View.INVISIBLE);
        }

        // Trimming makes a whitespace-only name count as empty; the same holds for the comment
        // below.
        if(name.trim().equals("")){
            nameError.setText(getString(R.string.report_restaurant_empty_name));
            nameError.setVisibility(View.VISIBLE);
            nameField.setBackgroundResource(R.drawable.edit_text_error_background);
            nameField.requestFocus();
            scrollTrigger = false;
        } else {
            // The else branches hide only the message; the error background is restored only by
            // the text watchers or onCancelEmailClick.
            nameError.setVisibility(View.INVISIBLE);
        }

        if(comment.trim().equals("")){
            commentError.setText(getString(R.string.report_restaurant_empty_comment));
            commentError.setVisibility(View.VISIBLE);
            commentField.setBackgroundResource(R.drawable.edit_text_error_background);
            commentField.requestFocus();
            scrollTrigger = false;
        }else {
            commentError.setVisibility(View.INVISIBLE);
        }

        if(scrollTrigger) {
            // Send form to the backend
            sendContactMessage();
        }
    }

    /**
     * Each watcher acts only while its error view is visible and shows that field's own message.
     * Then it clears the message and restores the normal background once the input becomes
     * acceptable. The watchers never show an error themselves; that stays with
     * onReportRestaurantClick.
     */
    private void addFieldWatchers() {
        //Email
        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An email error is cleared either when the text becomes a valid email or when the
                // field is emptied; the icon is then hidden with GONE rather than INVISIBLE.
                if (emailError.getVisibility() == View.VISIBLE && emailError.getText().equals(getString(R.string.report_restaurant_invalid_email))) {
                    if (EmailValidator.hasValidEmail(emailField) || emailField.getText().toString().equals("")) {
                        emailError.setVisibility(View.INVISIBLE);
                        emailErrorIcon.setVisibility(View.GONE);
                        emailField.setBackgroundResource(R.drawable.edit_text_background);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        //Name
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameError.getVisibility() == View.VISIBLE && nameError.getText().equals(getString(R.string.report_restaurant_empty_name))) {
                    // The text is compared as a String, so an edit clears the visible name error
                    // only when the field is not empty.
                    if (!nameField.getText().toString().equals("")) {
                        nameError.setVisibility(View.INVISIBLE);
                        nameField.setBackgroundResource(R.drawable.edit_text_background);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        //Comment
        commentField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (commentError.getVisibility() == View.VISIBLE && commentError.getText().equals(getString(R.string.report_restaurant_empty_comment))) {
                    // As with the name field, an edit clears a visible comment error only when the
                    // resulting text is not empty.
                    if (!commentField.getText().toString().equals("")) {
                        commentError.setVisibility(View.INVISIBLE);
                        commentField.setBackgroundResource(R.drawable.edit_text_background);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Empties the email field and resets its message, icon and background, then puts focus back on
     * the field for new input.
     */
    public void onCancelEmailClick(View view) {
        emailField.setBackgroundResource(R.drawable.edit_text_background);
        emailField.setText("");
        emailErrorIcon.setVisibility(View.GONE);
        emailError.setVisibility(View.INVISIBLE);
        emailField.requestFocus();
    }


    /**
     * Declared with the raw ServiceTaskCallback type, so onSuccess receives an Object and casts it
     * to ContactMessageResult.
     */
    private ServiceTaskCallback<ContactMessageResult> contactCallback =
            new ServiceTaskCallback() {
                @Override
                public void onSuccess(Object object) {
                    handleContactResult((ContactMessageResult)object);
                }

                public void handleContactResult(ContactMessageResult contactMessageResult) {
                    // A result code of 0, a report that was not accepted, logs the event and keeps
                    // the form with the error dialog; any other response shows the success screen.
                    if (contactMessageResult != null && contactMessageResult.responseCode == 0) {
                        logEvent("ContactMessage", "");
                        showDialog(59);
                        return;
                    }
                    // On the success path the form is made INVISIBLE, which keeps its space in the
                    // layout, and the success layout is shown in its place.
                    hideKeyboard();
                    formLayout.setVisibility(View.INVISIBLE);
                    successLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFail() {
                    // Failure removes the form with GONE before showing dialog 59; any exception
                    // raised while doing so is ignored.
                    try {
                        formLayout.setVisibility(View.GONE);
                        showDialog(59);
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onRefreshToken() {
                    initApplication();
                }
            };

    /**
     * Creates a new task and attaches the shared callback on every call, so a resend from
     * onTrackingFinished gets its own task.
     */
    private void sendContactMessage() {
        contactTask = new ContactMessageTask(ReportRestaurantActivity.this, JSONClient.DialogType.NORMAL);
        contactTask.setCallback(contactCallback);

        String email = emailField.getText().toString();
        // The fallbacks are kept when the session has no selected country: the city stays "No
        // city" and the id comes from country. If any lookup throws, the city goes back to "No
        // city" while country_id keeps whatever was assigned before the failure. Example: the id
        // is read and then getName() fails, so that id is sent with "No city".
        String city = "No city";
        Long country_id = 0L;
        try {
            if (session.getSelectedCountry() != null) {
                country_id = session.returnCountryId();
                city = session.getSelectedCity().getName();
            } else {
                country_id = country.getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            city = "No city";
        }
        // Example: a count of 12 and a city named Lima produce the base text containing 12 and
        // Lima; at most one location suffix is appended below.
        String comments = "Existen " + restaurantCount + " restaurantes  para la ciudad: " + city;


        // The location checks run in a fixed order: area, then address, then street, then current
        // location. Only the first selected kind adds a suffix, and with none selected the text
        // ends with the city.
        if (AppPreferences.isAreaSelected(getApplicationContext())) {
            comments += ", area " + ((Area) AppPreferences.getSelectedLocation(getApplicationContext())).getName();
        } else if (AppPreferences.isAddressSelected(getApplicationContext())) {
            // For an address, country codes "mx" and "ve" add the area name of the address; any
            // other code adds its latitude and longitude.
            if (session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("ve")) {
                comments += ", area " + ((Address) AppPreferences.getSelectedLocation(getApplicationContext())).getArea().getName();
            } else {
                Address address = (Address) AppPreferences.getSelectedLocation(getApplicationContext());
                comments += ", coordenadas " + address.getLatitude() + " " + address.getLongitude();
            }
        } else if (AppPreferences.isStreetSelected(getApplicationContext())) {
            Street street = (Street) AppPreferences.getSelectedLocation(getApplicationContext());
            // A missing street or current location adds no suffix.
            if (street != null) {
                comments += ", coordenadas " + street.getLatitude() + " " + street.getLongitude();
            }
        } else if (AppPreferences.isCurrentLocationSelected(getApplicationContext())) {
            Pair<String, String> currentLocation = AppPreferences.getCurrentLocation(getApplicationContext());
            if (currentLocation != null) {
                comments += ", coordenadas " + currentLocation.getFirst() + " " + currentLocation.getSecond();
            }
        }

        // Arguments are the message type "restaurant", the email as typed, the country id and the
        // built comment text.
        contactTask.execute("restaurant", email, country_id, comments);
    }

    /**
     * Uses the email field's window token, so it hides the keyboard for the whole form.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackingFinished() {
        sendContactMessage();
    }
}

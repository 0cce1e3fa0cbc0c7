/*
 * Screen where a signed-in user picks how order notifications reach them: an SMS option from a
 * list, an optional mobile number and a push-confirmation switch. The choice starts from the
 * session's saved values, is edited through two dialogs whose callbacks update notificationSmsType
 * and mobileNumber, and is sent to the server by sendUpdate when the user continues. The update
 * callback copies the choice into the session and then either opens checkout (request code 6) or
 * returns to the caller. The session, restaurant and a timestamp are saved across recreation, and
 * a restore after too long a gap leaves the screen.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.User;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.RegisterUpdateUserResult;
import com.privodex.services.usermanager.RegisterUpdateUserTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.PhoneNumberDialog;
import unnamed.SmsOptionsDialog;

public class UserNotificationsActivity extends BaseActivity implements SmsOptionsDialog.OnSmsOptionSelectedListener, PhoneNumberDialog.OnPhoneEnteredListener {

    /**
     * Number shown beside the SMS heading and sent for the options that text a phone; cleared when
     * the first or last option is picked.
     */
    String mobileNumber = "";

    String[] options;
    SmsOptionsDialog dialog;
    PhoneNumberDialog mobileDialog;
    RelativeLayout contentView;
    RelativeLayout mobileRow;
    View divider;
    TextView smsOptionsHeading;
    TextView mobileNumberHeading;

    private SwitchCompat pushConfirmationSwitch;

    ViewGroup toolbarContainer;
    /**
     * Position in options of the last pick; stays -1 until the user picks from the SMS dialog, and
     * onPhoneEntered reads it.
     */
    int selectedIndex = -1;

    /**
     * Pending SMS choice that sendUpdate sends and the callback stores in the session.
     */
    User.NotificationSmsType notificationSmsType;

    private RegisterUpdateUserTask updateUserTask;
    /**
     * Set from the launching intent; decides between opening checkout and returning, and which
     * result code goes back.
     */
    private boolean cameFromCart = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_notifications);
        toolbarContainer = ((ViewGroup) findViewById(R.id.toolbar_container));
        setupCustomActionBar(getString(R.string.user_notifications_title), false, toolbarContainer, false);

        Intent intent = getIntent();
        this.cameFromCart = intent.getBooleanExtra("came_from_cart", false);
        // A restored instance checks how long it was away; a fresh one starts its timer now.
        if (savedInstanceState != null) {
            session = ((Session) savedInstanceState.getSerializable("extra_session"));
            restaurant = ((Restaurant) savedInstanceState.getSerializable("extra_restaurant"));
            calendar = ((Calendar) savedInstanceState.getSerializable("calendar_timeout"));
            startTracking();
        } else {
            session = ((Session) intent.getSerializableExtra("extra_session"));
            restaurant = ((Restaurant) intent.getSerializableExtra("extra_restaurant"));
            calendar = Calendar.getInstance();
        }

        options = getResources().getStringArray(R.array.sms_notification_options);

        contentView = ((RelativeLayout) findViewById(R.id.sms_options_container));
        mobileRow = ((RelativeLayout) findViewById(R.id.mobile_row));
        divider = findViewById(R.id.divider);
        smsOptionsHeading = ((TextView) findViewById(R.id.sms_options_heading));
        mobileNumberHeading = ((TextView) findViewById(R.id.mobile_number_heading));

        this.pushConfirmationSwitch = (SwitchCompat) findViewById(R.id.push_confirmation_switch);

        // Preloads the saved mobile number so the phone dialog and heading can show it.
        if (session.getUserMobile() != null && !session.getUserMobile().equals(""))
            mobileNumber = session.getUserMobile().toString();

        // A saved choice other than ASK is shown as is; otherwise the screen defaults to the first
        // option and push confirmation on.
        if (session.getUserOrderNotificationSMS() != null && session.getUserOrderNotificationSMS() != User.NotificationSmsType.ASK) {

            // The options array is offset by one from the enum order, so ordinal 2 shows
            // options[1].
            smsOptionsHeading.setText(options[notificationSmsIndex(session.getUserOrderNotificationSMS()) - 1]);
            if (session.getUserOrderNotificationSMS() == User.NotificationSmsType.ALWAYS || session.getUserOrderNotificationSMS() == User.NotificationSmsType.MOBILE)
                mobileNumberHeading.setText("(" + mobileNumber + ")");
            else
                mobileNumberHeading.setText("");

            notificationSmsType = session.getUserOrderNotificationSMS();
            this.pushConfirmationSwitch.setChecked(session.isUserReceivesPushOrderConfirmation());

        } else {
            smsOptionsHeading.setText(options[0]);
            mobileNumberHeading.setText("");
            notificationSmsType = User.NotificationSmsType.WEB;
            this.pushConfirmationSwitch.setChecked(true);
        }

        // Where the country has SMS turned off, the SMS section is hidden and the mobile row takes
        // the row background.
        if (!session.isCountryEnableSMS()) {
            mobileRow.setBackgroundResource(R.drawable.row_background);
            divider.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
        }
    }

    public void onSmsClick(View btn) {
        showSmsOptions();
    }

    public void onContinueClick(View btn) {
        sendUpdate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        calendar = Calendar.getInstance();
        outState.putSerializable("calendar_timeout", calendar);
        outState.putSerializable("extra_session", session);
        outState.putSerializable("extra_restaurant", restaurant);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Intent localIntent = new Intent();
        localIntent.putExtra("extra_session", session);
        localIntent.putExtra("extra_restaurant", restaurant);

        // Returning to the cart reports RESULT_CANCELED; other callers get RESULT_OK. Both carry
        // the current session and restaurant.
        if (cameFromCart)
            setResult(RESULT_CANCELED, localIntent);
        else
            setResult(RESULT_OK, localIntent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 6 is the checkout started in applyLoginResult; when it is cancelled, its
        // updated session and restaurant are taken back before this screen closes.
        if (resultCode == RESULT_CANCELED && 6 == requestCode) {
            session = (Session) data.getSerializableExtra("extra_session");
            restaurant = (Restaurant) data.getSerializableExtra("extra_restaurant");
            onBackPressed();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the enum ordinal of type, or -1 if no constant matches.
     */
    private int notificationSmsIndex(User.NotificationSmsType type) {
        for (int i = 0; i < User.NotificationSmsType.values().length; i++) {
            if (User.NotificationSmsType.values()[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs after every update outcome except a zero responseCode, which stays on this screen.
     */
    public void applyLoginResult() {
        if (cameFromCart) {
            Intent intent = new Intent(this, CheckOutActivity.class);
            intent.putExtra("extra_session", session);
            intent.putExtra("extra_restaurant", restaurant);
            startActivityForResult(intent, 6);
        } else {
            onBackPressed();
        }
    }

    private ServiceTaskCallback<RegisterUpdateUserResult> updateUserCallback = new ServiceTaskCallback() {
        @Override
        public void onSuccess(Object result) {
            handleUpdateResult((RegisterUpdateUserResult) result);
        }

        public void handleUpdateResult(RegisterUpdateUserResult result) {
            // A non-null result with a nonzero responseCode copies the choice into the session; a
            // null result only logs. Both then go on through applyLoginResult.
            if ((result == null) || (result.responseCode != 0)) {
                if (result != null) {
                    session.setUserOrderNotificationSMS(notificationSmsType);
                    session.setUserReceivesPushOrderConfirmation(pushConfirmationSwitch.isChecked());
                    // The options that send SMS mark the session as receiving them; checkout reads it.
                    if (notificationSmsType == User.NotificationSmsType.ALWAYS || notificationSmsType == User.NotificationSmsType.MOBILE) {
                        session.setUserMobile(mobileNumber);
                        session.setUserReceiveSMS(true);
                    }

                } else {
                    Log.i(BaseActivity.logTag, "Error al hacer update");
                }
                applyLoginResult();
            } else {
                // A zero responseCode only logs the event and leaves the user here.
                logEvent("RegisterUpdateUserData", "");
            }
        }

        @Override
        public void onFail() {
            // The failure dialog is shown inside a try so that any exception from it still lets
            // applyLoginResult run.
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }

            applyLoginResult();
        }

        @Override
        public void onRefreshToken() {
            // Re-runs application start; onTrackingFinished then repeats the update named in
            // lastTaskName.
            initApplication();
        }
    };

    /**
     * Chequear si pasó el tiempo límite y en ese caso volver hacia atras
     */
    public void startTracking() {
        Calendar currentCalendar = Calendar.getInstance();
        // Milliseconds between the saved timestamp and now; the limit is ApiConfig.maxAttempts
        // minutes, so a value of 5 would allow 300000 ms.
        long diff = currentCalendar.getTime().getTime() - calendar.getTime().getTime();

        long expirationLimit = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);
        if (diff >= expirationLimit)
            onBackPressed();
        else
            calendar = Calendar.getInstance();
    }

    @Override
    public void onTrackingFinished() {
        // Retries the update only when it was the call interrupted by initApplication.
        if (lastTaskName.equals("mTaskRegisterUpdateUserData"))
            sendUpdate();
    }

    private void sendUpdate() {
        // Recorded before the expiry check so onTrackingFinished can resume this call after
        // initApplication.
        lastTaskName = "mTaskRegisterUpdateUserData";

        // An expired service session is renewed first instead of sending the request.
        if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
            initApplication();
        } else {
            updateUserTask = new RegisterUpdateUserTask(this, true, JSONClient.DialogType.NORMAL);
            updateUserTask.setCallback(updateUserCallback);

            // The request repeats the session's profile fields so that only the notification
            // settings change.
            User user = new User();
            user.setName(session.getUserName());
            // The newly entered number is sent only for ALWAYS or MOBILE; other choices keep the
            // session's number.
            if (notificationSmsType == User.NotificationSmsType.ALWAYS || notificationSmsType == User.NotificationSmsType.MOBILE) {
                user.setUserMobile(mobileNumber);
            } else {
                user.setUserMobile(session.getUserMobile());
            }
            user.setUserAvatar(session.getUserAvatar());
            user.setLastName(session.getUserLastName());
            user.setNickname(session.getUserNickname());

            user.setUserIdentityCard(session.getUserUserIdentityCard());
            user.setUserReceivesNewsletter(session.isUserReceivesNewsletter());
            user.setUserReceivesReviewReminder(session.isUserReceivesReviewReminder());
            user.setUserReceivesPushNewsletter(session.isUserReceivesPushNewsletter());
            user.setUserReceivesPushReviewReminder(session.isUserReceivesPushReviewReminder());
            user.setUserReceiveSMS(session.isUserReceiveSMS());
            user.setFacebookAutoShare(session.isUserFacebookAutoShare());

            user.setOrderNotificationSMS(notificationSmsType);
            user.setReceivesPushOrderConfirmation(pushConfirmationSwitch.isChecked());

            updateUserTask.execute(user);
        }
    }

    public void showSmsOptions() {
        // The dialog is built once and reused on later clicks.
        if (dialog == null)
            dialog = SmsOptionsDialog.newInstance(options);

        dialog.show(getFragmentManager(), String.valueOf(116));
    }

    public void showPhoneDialog() {
        if (mobileDialog == null)
            mobileDialog = PhoneNumberDialog.newInstance(session, mobileNumber, true);

        mobileDialog.show(getFragmentManager(), String.valueOf(52));
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up for typing the number.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onSmsOptionSelected(int index) {
        selectedIndex = index;
        // Middle options need a phone number, so the type is set later in onPhoneEntered; the
        // first and last apply at once and clear the number. With 4 options, index 1 or 2 opens
        // the phone dialog, and index 3 sets ordinal 4.
        if (selectedIndex > 0 && selectedIndex < options.length - 1) {
            showPhoneDialog();
        } else if (selectedIndex == options.length - 1) {
            mobileNumber = "";
            mobileNumberHeading.setText(mobileNumber);
            smsOptionsHeading.setText(options[selectedIndex]);
            notificationSmsType = User.NotificationSmsType.values()[selectedIndex + 1];
        } else if (selectedIndex == 0) {
            mobileNumber = "";
            mobileNumberHeading.setText(mobileNumber);
            smsOptionsHeading.setText(options[selectedIndex]);
            notificationSmsType = User.NotificationSmsType.values()[selectedIndex + 1];
        }
    }

    @Override
    public void onPhoneEntered(String phone) {
        // Finishes a middle-option choice, using the selectedIndex stored when the option was
        // picked.
        mobileNumber = phone;
        mobileNumberHeading.setText("(" + phone + ")");
        smsOptionsHeading.setText(options[selectedIndex]);
        // Same one-place shift as in onSmsOptionSelected: option index 1 maps to ordinal 2.
        notificationSmsType = User.NotificationSmsType.values()[selectedIndex + 1];
    }
}

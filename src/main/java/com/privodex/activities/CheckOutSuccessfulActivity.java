/*
 * Runs up to three server calls, each kept in its own task field: the order confirmation check,
 * the poll options load and the poll answer upload. Each call first sets lastTaskName. When the
 * last service call has expired, initApplication runs instead, and onTrackingFinished later reruns
 * the call that lastTaskName names. Results reach the screen only through the three callback
 * fields, which update the status line, fill the poll list, or swap the poll for the thanks text.
 * onDestroy cancels whichever tasks were started.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.model.Poll;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.exitpolloptions.GetConfirmationPollOptionsResult;
import com.privodex.services.exitpolloptions.GetConfirmationPollOptionsTask;
import com.privodex.services.exitpollsender.InsertPollResult;
import com.privodex.services.exitpollsender.InsertPollTask;
import com.privodex.services.usermanager.UserLastOrderIsConfirmedResult;
import com.privodex.services.usermanager.UserLastOrderIsConfirmedTask;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;

import unnamed.R;

/**
 * Confirmation after an order is sent: says where the order went and whether the restaurant has
 * confirmed it yet (asked again each time the screen comes back), and, for a first order in a
 * country with the exit poll, offers the poll. Leaving goes back to Home with the order's cart
 * emptied.
 */
public class CheckOutSuccessfulActivity extends BaseActivity {

	TextView messageView;
	TextView statusView;
	View pollContainer;
	ListView pollList;
	TextView pollThanksView;

	/**
	 * Read from the intent or the saved state; it only decides whether the poll options are loaded
	 * at creation and after a re-initialization.
	 */
	boolean showPoll = false;
	/**
	 * Set from the server's answer; once it is true, onResume stops asking again.
	 */
	boolean orderConfirmed = false;
	/**
	 * Kept in the same order as the list adapter's texts, so a tapped position indexes straight
	 * into it to find the option's id.
	 */
	ArrayList<Poll> pollOptions = new ArrayList<Poll>();
	/**
	 * Held so that onTrackingFinished can resend the same answer after initApplication.
	 */
	Long selectedPollOption;

	private UserLastOrderIsConfirmedTask lastOrderTask;
	private GetConfirmationPollOptionsTask pollOptionsTask;
	private InsertPollTask insertPollTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout_successful);

		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
			showPoll = savedInstanceState.getBoolean("has_to_show_poll");
		} else {
			Intent intent = getIntent();
			session = (Session) intent.getSerializableExtra("extra_session");
			restaurant = (Restaurant) intent.getSerializableExtra("extra_restaurant");
			showPoll = intent.getBooleanExtra("has_to_show_poll", false);
		}

		messageView = (TextView) findViewById(R.id.successful_message);
		statusView = (TextView) findViewById(R.id.successful_status);
		pollContainer = findViewById(R.id.poll_container);
		pollList = (ListView) findViewById(R.id.poll_list);
		pollThanksView = (TextView) findViewById(R.id.poll_thanks);

		messageView.setTypeface(robotoMedium);
		statusView.setTypeface(robotoRegular);
		messageView.setText(getString(R.string.checkout_successful_message, restaurant.getName()));
		statusView.setText(getString(R.string.checkout_successful_pending));

		pollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sendPollAnswer(pollOptions.get(position).getId());
			}
		});

		if (showPoll) {
			loadPollOptions();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each return to the screen until a confirmed answer arrives; a pending answer or
		// a failed call means it asks again the next time.
		if (!orderConfirmed) {
			checkOrderConfirmed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_restaurant", restaurant);
		// Once the poll was shown or answered it is not offered again.
		outState.putBoolean("has_to_show_poll", false);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A task exists only if its call actually ran rather than going through initApplication,
		// so any of these fields may still be null.
		if (lastOrderTask != null) {
			lastOrderTask.cancel(true);
		}
		if (pollOptionsTask != null) {
			pollOptionsTask.cancel(true);
		}
		if (insertPollTask != null) {
			insertPollTask.cancel(true);
		}
	}

	public void onGoHomeClick(View view) {
		goHome();
	}

	@Override
	public void onBackPressed() {
		goHome();
	}

	/**
	 * The order is done, so the cart, the payment choices and the minimum validated at checkout are
	 * cleared before Home takes the session back.
	 */
	private void goHome() {
		session.getCart().clear();
		session.setOrderNotes("");
		session.setContactPhone("");
		session.setPaymentMethod(null);
		session.clearCreditCardData();
		// Reached through the class, so it is static: the reset applies to the whole app, not only
		// to this session object.
		Session.newMinimumFromValidateCoordinates = 0;

		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("came_from_chekcout_successful", true);
		// With CLEAR_TOP and SINGLE_TOP, a Home already on the back stack is brought forward and
		// handed this intent, and the screens above it are closed, instead of a new Home being
		// stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void checkOrderConfirmed() {
		lastTaskName = "mTaskLastOrderIsConfirmed";
		// An expired last call means initApplication runs instead of the task; onTrackingFinished
		// then reruns this call because lastTaskName names it.
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			// The check runs with DialogType.NONE, while sending a poll answer uses NORMAL.
			lastOrderTask = new UserLastOrderIsConfirmedTask(this, JSONClient.DialogType.NONE);
			lastOrderTask.setCallback(lastOrderCallback);
			lastOrderTask.execute();
		}
	}

	private void loadPollOptions() {
		lastTaskName = "mTaskGetPollOptions";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			pollOptionsTask = new GetConfirmationPollOptionsTask(this, JSONClient.DialogType.NONE);
			pollOptionsTask.setCallback(pollOptionsCallback);
			// The poll options are asked for by the id of the session's selected country.
			pollOptionsTask.execute(session.getSelectedCountry().getId());
		}
	}

	private void sendPollAnswer(Long option) {
		// Stored before the expiry check, so a rerun after initApplication sends the same option.
		selectedPollOption = option;
		lastTaskName = "mTaskInsertPoll";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			insertPollTask = new InsertPollTask(this, JSONClient.DialogType.NORMAL);
			insertPollTask.setCallback(insertPollCallback);
			insertPollTask.execute(option);
		}
	}

	@Override
	public void onTrackingFinished() {
		if (lastTaskName.equals("mTaskLastOrderIsConfirmed")) {
			checkOrderConfirmed();
			// Example: with an expired call, onCreate's loadPollOptions and then onResume's check
			// both go to initApplication, and lastTaskName ends as the confirmation check. The
			// poll would then never load, so it is loaded here if no poll task has been created
			// yet.
			if (showPoll && pollOptionsTask == null) {
				loadPollOptions();
			}
		} else if (lastTaskName.equals("mTaskGetPollOptions")) {
			loadPollOptions();
		} else if (lastTaskName.equals("mTaskInsertPoll")) {
			sendPollAnswer(selectedPollOption);
		}
	}

	/**
	 * The poll texts come in Spanish and Portuguese; Portuguese is used in Brazil or on a
	 * Portuguese device.
	 */
	private void showPollOptions(ArrayList<Poll> options) {
		boolean portuguese = session.returnCountryCode().equals("br") || getResources().getConfiguration().locale.getLanguage().equals("pt");
		ArrayList<String> texts = new ArrayList<String>();
		for (Poll poll : options) {
			texts.add(portuguese ? poll.getPortugueseText() : poll.getSpanishText());
		}
		// Replaced together with the adapter, so list positions and options stay aligned for the
		// click listener.
		pollOptions = options;
		pollList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
		pollContainer.setVisibility(View.VISIBLE);
	}

	private ServiceTaskCallback<UserLastOrderIsConfirmedResult> lastOrderCallback = new ServiceTaskCallback<UserLastOrderIsConfirmedResult>() {
		@Override
		public void onSuccess(UserLastOrderIsConfirmedResult result) {
			// A response code of 0 is only logged and leaves the status unchanged; any other
			// non-null result carries the confirmation flag.
			if (result != null && result.responseCode == 0) {
				logEvent("UserLastOrderIsConfirmed", "");
			} else if (result != null) {
				orderConfirmed = result.isConfirmed();
				// Also written to the app preferences, so the last order's state outlives this
				// screen.
				AppPreferences.setLastOrderConfirmed(getApplicationContext(), orderConfirmed);
				statusView.setText(getString(orderConfirmed ? R.string.checkout_successful_confirmed : R.string.checkout_successful_pending));
			}
		}

		@Override
		public void onFail() {
			// The confirmation state is extra information; the screen stays as it is.
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}
	};

	private ServiceTaskCallback<GetConfirmationPollOptionsResult> pollOptionsCallback = new ServiceTaskCallback<GetConfirmationPollOptionsResult>() {
		@Override
		public void onSuccess(GetConfirmationPollOptionsResult result) {
			if (result != null && result.responseCode == 0) {
				logEvent("GetConfirmationPollOptions", "");
			} else if (result != null && result.getPoll() != null && result.getPoll().size() > 0) {
				showPollOptions(result.getPoll());
			}
		}

		@Override
		public void onFail() {
			// Without options there is no poll to show.
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}
	};

	private ServiceTaskCallback<InsertPollResult> insertPollCallback = new ServiceTaskCallback<InsertPollResult>() {
		@Override
		public void onSuccess(InsertPollResult result) {
			// Code 0 is only logged; any other non-null result counts as sent, so the list hides
			// and the thanks text shows.
			if (result != null && result.responseCode == 0) {
				logEvent("InsertPoll", "");
			} else if (result != null) {
				pollContainer.setVisibility(View.GONE);
				pollThanksView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onFail() {
			// Any exception from showing the dialog is printed and dropped.
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}
	};
}

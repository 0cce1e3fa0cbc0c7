/*
 * Builds a title-less dialog from the dialog_mobile_number layout, using the session, prefilled
 * number and mandatory flag that newInstance or buildArguments stored in the fragment's arguments.
 * The confirm handler trims the field and rejects an empty entry only when mandatory is set. It
 * then checks any other entry against the session's country through MobileValidator, and hands an
 * accepted number to deliver before dismissing. Because deliver is protected, a subclass can route
 * the same result to a different listener.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privodex.model.Session;
import com.privodex.utils.MobileValidator;

/**
 * Asks for the mobile number that order notifications go to, checked against the format of the
 * session's country. With mandatory false an empty number is accepted and means "no SMS".
 * The number reaches the activity through OnMobileConfirmedListener.
 */
public class MobileDialogFragment extends DialogFragment {

	/**
	 * The host activity must implement this to receive the number, because deliver finds the
	 * listener by casting getActivity().
	 */
	public interface OnMobileConfirmedListener {

		void onMobileConfirmed(String mobile);

	}

	/**
	 * The values travel in the arguments Bundle, so Android can recreate the fragment with them
	 * after a configuration change.
	 */
	public static MobileDialogFragment newInstance(Session session, String mobile, boolean mandatory) {
		MobileDialogFragment fragment = new MobileDialogFragment();
		fragment.setArguments(buildArguments(session, mobile, mandatory));
		return fragment;
	}

	/**
	 * Kept protected and static so subclasses build an identical Bundle; the three keys must match
	 * the ones onCreateDialog reads back.
	 */
	protected static Bundle buildArguments(Session session, String mobile, boolean mandatory) {
		Bundle arguments = new Bundle();
		// onCreateDialog calls returnCountryCode on this session without a null check, so a
		// non-null session is required.
		arguments.putSerializable("extra_session", session);
		arguments.putString("mobile", mobile);
		arguments.putBoolean("mandatory", mandatory);
		return arguments;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Session session = (Session) getArguments().getSerializable("extra_session");
		final boolean mandatory = getArguments().getBoolean("mandatory");
		String mobile = getArguments().getString("mobile");

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_mobile_number);

		final EditText field = (EditText) dialog.findViewById(R.id.mobile_dialog_field);
		final TextView errorView = (TextView) dialog.findViewById(R.id.mobile_dialog_error);
		TextView exampleView = (TextView) dialog.findViewById(R.id.mobile_dialog_example);

		// A null number leaves the field empty. Otherwise the cursor is placed after the last
		// character, so for a 9-digit number the selection is 9.
		if (mobile != null) {
			field.setText(mobile);
			field.setSelection(mobile.length());
		}

		// The country's example number, when the app has one for it.
		int exampleId = getResources().getIdentifier("checkout_invalid_phone_example_" + session.returnCountryCode(), "string", getActivity().getPackageName());
		// getIdentifier returns 0 when the app has no string named for this country code, and in
		// that case the example view keeps its layout text.
		if (exampleId != 0) {
			exampleView.setText(getString(exampleId));
		}

		Button cancelButton = (Button) dialog.findViewById(R.id.mobile_dialog_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		Button confirmButton = (Button) dialog.findViewById(R.id.mobile_dialog_confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimming makes a field holding only spaces count as empty.
				String number = field.getText().toString().trim();
				if (number.equals("")) {
					if (mandatory) {
						errorView.setText(getString(R.string.checkout_required_value));
					} else {
						deliver("");
						dismiss();
					}
					// Returning here keeps an empty entry away from MobileValidator, whether it
					// was rejected or accepted.
					return;
				}
				// MobileValidator answers "OK" or the format the country expects.
				String check = MobileValidator.validate(number, session.returnCountryCode());
				// Any answer other than "OK" is shown as the error text, and the dialog stays open
				// so the user can correct the number.
				if (check.equals("OK")) {
					deliver(number);
					dismiss();
				} else {
					errorView.setText(check);
				}
			}
		});

		return dialog;
	}

	/**
	 * Hands the confirmed number to the activity.
	 */
	protected void deliver(String mobile) {
		// When the activity does not implement the listener, the number is dropped, yet the
		// confirm handler still dismisses the dialog.
		if (getActivity() instanceof OnMobileConfirmedListener) {
			((OnMobileConfirmedListener) getActivity()).onMobileConfirmed(mobile);
		}
	}
}

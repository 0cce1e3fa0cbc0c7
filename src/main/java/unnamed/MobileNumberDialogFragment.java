package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.privodex.model.Country;
import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.MobileValidator;

/**
 * Asks for the user's mobile number and hands it to the hosting activity through
 * {@link OnMobileChangedListener}. A number is accepted only in the format of the user's country
 * (MobileValidator); otherwise the dialog stays open and shows the expected format. When the number
 * is not required, an empty field is accepted too and reported as "" (no mobile).
 */
public class MobileNumberDialogFragment extends DialogFragment {

	public interface OnMobileChangedListener {
		void onMobileChanged(String newMobile);
	}

	private static final String ARG_SESSION = "extra_session";
	private static final String ARG_MOBILE = "mobile";
	private static final String ARG_NUMBER_REQUIRED = "number_required";

	private EditText mobileField;

	public static MobileNumberDialogFragment newInstance(Session session, String mobile, boolean numberRequired) {
		MobileNumberDialogFragment fragment = new MobileNumberDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_SESSION, session);
		args.putString(ARG_MOBILE, mobile);
		args.putBoolean(ARG_NUMBER_REQUIRED, numberRequired);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Session session = (Session) getArguments().getSerializable(ARG_SESSION);
		String mobile = getArguments().getString(ARG_MOBILE);
		if ((mobile == null || mobile.equals("")) && session != null) {
			mobile = session.getUserMobile();
		}

		mobileField = new EditText(getActivity());
		mobileField.setInputType(InputType.TYPE_CLASS_PHONE);
		mobileField.setSingleLine(true);
		if (mobile != null) {
			mobileField.setText(mobile);
			mobileField.setSelection(mobileField.getText().length());
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.settings_mobile)
				.setView(mobileField)
				.setPositiveButton(R.string.accept_text, null)
				.setNegativeButton(R.string.cancel_text, null)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The accept button is wired here, after the dialog exists, so an invalid number keeps the
		// dialog open instead of closing it.
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccept();
			}
		});
	}

	private void onAccept() {
		String number = mobileField.getText().toString().trim();
		boolean numberRequired = getArguments().getBoolean(ARG_NUMBER_REQUIRED);

		if (number.equals("")) {
			if (numberRequired) {
				mobileField.setError(getString(R.string.empty_fields_error));
				return;
			}
		} else {
			String check = MobileValidator.validate(number, countryCode());
			if (!"OK".equals(check)) {
				mobileField.setError(check);
				return;
			}
		}

		Activity activity = getActivity();
		if (activity instanceof OnMobileChangedListener) {
			((OnMobileChangedListener) activity).onMobileChanged(number);
		}
		dismiss();
	}

	/**
	 * The selected country, or the stored one when the session has none.
	 */
	private String countryCode() {
		Session session = (Session) getArguments().getSerializable(ARG_SESSION);
		String code = session != null ? session.returnCountryCode() : "";
		if (code == null || code.equals("")) {
			try {
				Country country = AppPreferences.getCountry(getActivity());
				if (country != null && country.getCode() != null) {
					code = country.getCode();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return code;
	}
}

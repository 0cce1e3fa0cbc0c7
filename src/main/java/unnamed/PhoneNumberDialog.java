package unnamed;

import com.privodex.model.Session;

/**
 * The mobile number dialog as the notification settings use it: the number reaches the activity
 * through OnPhoneEnteredListener.
 */
public class PhoneNumberDialog extends MobileDialogFragment {

	public interface OnPhoneEnteredListener {

		void onPhoneEntered(String phone);

	}

	public static PhoneNumberDialog newInstance(Session session, String phone, boolean mandatory) {
		PhoneNumberDialog dialog = new PhoneNumberDialog();
		dialog.setArguments(buildArguments(session, phone, mandatory));
		return dialog;
	}

	@Override
	protected void deliver(String phone) {
		if (getActivity() instanceof OnPhoneEnteredListener) {
			((OnPhoneEnteredListener) getActivity()).onPhoneEntered(phone);
		}
	}
}

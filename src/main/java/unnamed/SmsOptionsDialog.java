/*
 * Shows the option strings passed to newInstance as a tappable AlertDialog list. The tapped
 * position goes to the host activity when it implements the listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the SMS notification options; the index of the tapped one goes to the activity through
 * OnSmsOptionSelectedListener.
 */
public class SmsOptionsDialog extends DialogFragment {

	public interface OnSmsOptionSelectedListener {

		void onSmsOptionSelected(int index);

	}

	/**
	 * The array is kept in the arguments, so onCreateDialog can rebuild the list if the fragment
	 * is recreated.
	 */
	public static SmsOptionsDialog newInstance(String[] options) {
		SmsOptionsDialog dialog = new SmsOptionsDialog();
		Bundle arguments = new Bundle();
		arguments.putStringArray("options", options);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] options = getArguments().getStringArray("options");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.checkout_sms_label)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the zero-based position in options: tapping the third entry
						// delivers 2. A host without the listener gets nothing.
						if (getActivity() instanceof OnSmsOptionSelectedListener) {
							((OnSmsOptionSelectedListener) getActivity()).onSmsOptionSelected(which);
						}
					}
				})
				.create();
	}
}

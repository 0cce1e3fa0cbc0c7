/*
 * Shows an AlertDialog whose message contains the session's total, with both buttons calling back
 * into the hosting CheckOutActivity. The session reaches onCreateDialog through the arguments set
 * by newInstance.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.privodex.activities.CheckOutActivity;
import com.privodex.model.Session;

/**
 * Warns that an order to the same restaurant was sent a short while ago. Sending anyway calls
 * CheckOutActivity.forceSubmitOrder; cancelling calls noOp and leaves the checkout as it is.
 */
public class RecentOrdersDialogFragment extends DialogFragment {

	public static RecentOrdersDialogFragment newInstance(Session session) {
		RecentOrdersDialogFragment fragment = new RecentOrdersDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("extra_session", session);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The session is used without a null check, so newInstance must be given a non-null
		// session.
		Session session = (Session) getArguments().getSerializable("extra_session");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.recent_order_title)
				.setMessage(getString(R.string.recent_order_message, session.getTotal()))
				.setPositiveButton(R.string.send_order, new DialogInterface.OnClickListener() {
					// Both handlers cast getActivity() to CheckOutActivity, so hosting this
					// fragment in any other activity throws ClassCastException when a button is
					// tapped.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((CheckOutActivity) getActivity()).forceSubmitOrder();
					}
				})
				.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((CheckOutActivity) getActivity()).noOp();
					}
				})
				.create();
	}
}

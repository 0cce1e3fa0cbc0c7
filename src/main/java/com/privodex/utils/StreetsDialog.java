package com.privodex.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.model.Street;

import java.util.ArrayList;

import unnamed.R;
import unnamed.StreetAdapter;

/**
 * Dialog 58 of the address screens: the streets an address search matched, one row each. Tapping a
 * row closes the dialog and hands that street and its position to the listener; "cancel" only
 * closes it. The list can be replaced while the dialog is kept for reuse (onPrepareDialog).
 */
public class StreetsDialog extends Dialog {

	public interface OnStreetSelectedListener {
		void onStreetSelected(Street street, int position);
	}

	private ListView listView;
	private Typeface rowTypeface;
	private Typeface lightTypeface;
	private ArrayList<Street> streets;
	private OnStreetSelectedListener listener;

	public StreetsDialog(Context context, Typeface titleTypeface, Typeface rowTypeface, Typeface lightTypeface) {
		super(context);
		this.rowTypeface = rowTypeface;
		this.lightTypeface = lightTypeface;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.dialog_list);

		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setTypeface(titleTypeface);
		title.setText(R.string.multiple_streets_title);

		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Street street = streets.get(position);
				dismiss();
				if (listener != null) {
					listener.onStreetSelected(street, position);
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setTypeface(rowTypeface);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public void setOnStreetSelectedListener(OnStreetSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows these streets (a null list shows none).
	 */
	public void setStreets(ArrayList<Street> streets) {
		this.streets = streets;
		listView.setAdapter(new StreetAdapter(getContext(), streets, rowTypeface, lightTypeface));
	}
}

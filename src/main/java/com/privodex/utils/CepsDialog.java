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

import com.privodex.model.CepsResult;

import java.util.ArrayList;

import unnamed.AddressAdapter;
import unnamed.R;

/**
 * Dialog 90 of the address search in Brazil: the addresses (street, CEP, area, city, state) a CEP
 * lookup found. Tapping a row closes the dialog and hands that result and its position to the
 * listener; "cancel" only closes it. The list can be replaced while the dialog is kept for reuse.
 */
public class CepsDialog extends Dialog {

	public interface OnCepSelectedListener {
		void onCepSelected(CepsResult cep, int position);
	}

	private ListView listView;
	private Typeface rowTypeface;
	private Typeface lightTypeface;
	private ArrayList<CepsResult> ceps;
	private OnCepSelectedListener listener;

	public CepsDialog(Context context, Typeface titleTypeface, Typeface rowTypeface, Typeface lightTypeface) {
		super(context);
		this.rowTypeface = rowTypeface;
		this.lightTypeface = lightTypeface;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.dialog_list);

		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setTypeface(titleTypeface);
		title.setText(R.string.select_an_address);

		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CepsResult cep = ceps.get(position);
				dismiss();
				if (listener != null) {
					listener.onCepSelected(cep, position);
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

	public void setOnCepSelectedListener(OnCepSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows these results (a null list shows none).
	 */
	public void setCeps(ArrayList<CepsResult> ceps) {
		this.ceps = ceps;
		listView.setAdapter(new AddressAdapter(getContext(), ceps, rowTypeface, lightTypeface));
	}
}

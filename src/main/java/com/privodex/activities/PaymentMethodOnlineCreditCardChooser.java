package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;

import unnamed.PaymentMethodAdapter;
import unnamed.R;

/**
 * Lets the user pick the provider to add an online card with: the restaurant's VisaNet and
 * Edenred methods whose gateway page is enabled, and its Decidir method. The card is registered on
 * the provider's page (GatewayCreditCardWebViewActivity, request 105); when that succeeds this
 * screen returns RESULT_OK and the card manager reloads the cards. A Decidir card is typed into
 * the card form (request 92) and goes back with result 120, so the card manager hands it to the
 * checkout, which pays with it through Decidir. Back returns RESULT_CANCELED.
 */
public class PaymentMethodOnlineCreditCardChooser extends BaseActivity {

	ViewGroup rootView;
	ListView listView;
	ArrayList<PaymentMethod> providers = new ArrayList<PaymentMethod>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_method_online_chooser);

		rootView = (ViewGroup) findViewById(R.id.chooser_root);
		setupCustomActionBar(getString(R.string.payment_method_online_title), false, rootView, false);

		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
		} else {
			session = (Session) getIntent().getSerializableExtra("extra_session");
			restaurant = (Restaurant) getIntent().getSerializableExtra("extra_restaurant");
		}

		boolean production = AppPreferences.isProd(this);
		for (PaymentMethod paymentMethod : restaurant.getPaymentMethods()) {
			if ((paymentMethod.getUiType().equals(getString(R.string.ui_type_visa)) && session.getVisaNetItem(production).isEnabled())
					|| (paymentMethod.getUiType().equals(getString(R.string.ui_type_edenred)) && session.getEdenredItem(production).isEnabled())
					|| paymentMethod.getUiType().equals(getString(R.string.ui_type_decidir))) {
				providers.add(paymentMethod);
			}
		}

		// Row backgrounds: a single row stands alone, otherwise top, middle rows and bottom.
		for (int i = 0; i < providers.size(); i++) {
			if (providers.size() == 1) {
				providers.get(i).setBkg("alone");
			} else if (i == 0) {
				providers.get(i).setBkg("top");
			} else if (i == providers.size() - 1) {
				providers.get(i).setBkg("bottom");
			} else {
				providers.get(i).setBkg("middle");
			}
		}

		listView = (ListView) findViewById(R.id.chooser_list);
		listView.setAdapter(new PaymentMethodAdapter(this, providers, robotoRegular));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (providers.get(position).getUiType().equals(getString(R.string.ui_type_decidir))) {
					openCardForm(providers.get(position));
				} else {
					openGateway(providers.get(position));
				}
			}
		});
	}

	private void openGateway(PaymentMethod paymentMethod) {
		Intent intent = new Intent(getApplicationContext(), GatewayCreditCardWebViewActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("payment_method_online_selected", paymentMethod);
		startActivityForResult(intent, 105);
	}

	private void openCardForm(PaymentMethod paymentMethod) {
		session.setPaymentMethod(paymentMethod);
		Intent intent = new Intent(getApplicationContext(), PaymentMethodOnlineFormActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);
		intent.putExtra("payment_method_online_selected", paymentMethod);
		startActivityForResult(intent, 92);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode && 105 == requestCode) {
			Intent intent = new Intent();
			intent.putExtra("extra_session", session);
			setResult(RESULT_OK, intent);
			finish();
		} else if (RESULT_OK == resultCode && 92 == requestCode) {
			setResult(120, data);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("extra_session", session);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_restaurant", restaurant);
		super.onSaveInstanceState(outState);
	}
}

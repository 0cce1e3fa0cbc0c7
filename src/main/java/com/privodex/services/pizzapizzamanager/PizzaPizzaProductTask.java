/*
 * Loads one product and orders its options for display. onPreExecute stores the product id that
 * setServiceCall puts into the request path. After callWS returns, doInBackground sorts the
 * options by name and each option's details by index, placing details without an index last,
 * ordered by name. Any exception during this, such as a null name, is printed and gives a null
 * result.
 */
package com.privodex.services.pizzapizzamanager;

import android.app.Activity;

import com.privodex.model.MenuProductOption;
import com.privodex.model.MenuProductOptionDetail;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

import java.util.Collections;
import java.util.Comparator;

public class PizzaPizzaProductTask extends PedidosYaClient<PizzaPizzaProductResult> {

	private Long mProductId = 0L;

	public PizzaPizzaProductTask(Activity activity) {
		super(activity, PizzaPizzaProductResult.class);
	}

	public PizzaPizzaProductTask(Activity activity, JSONClient.DialogType dtype) {
		super(activity, dtype, PizzaPizzaProductResult.class);
	}

	/** PreExecute method */
	@Override
	protected void onPreExecute(Object[] params) {
		// Extract the parameters from the arguments
		this.mProductId = (Long) params[0];
	}

	/** Does the actual service call */
	@Override
	protected void setServiceCall() {
		PizzaPizzaProductInterface service = retrofit.create(PizzaPizzaProductInterface.class);
		serviceCall = service.getProduct(mProductId);
	}

	/** Calls the WS */
	@Override
	protected PizzaPizzaProductResult doInBackground(Object... params) {
		PizzaPizzaProductResult wsResult = null;
		try {
			serviceName = PizzaPizzaProductInterface.serviceName;
			// If callWS returns null, the getOptions call below throws, and the catch turns that
			// into a null result.
			wsResult = super.callWS(params);

			// When the options list is null, all sorting is skipped and the result is returned as
			// received.
			if (wsResult.getOptions() != null) {
				Collections.sort(wsResult.getOptions(), new Comparator<MenuProductOption>() {
					@Override
					public int compare(MenuProductOption lhs, MenuProductOption rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}
				});

				for (MenuProductOption option : wsResult.getOptions()) {
					if (option.getDetails() != null) {
						Collections.sort(option.getDetails(), new Comparator<MenuProductOptionDetail>() {
							@Override
							public int compare(MenuProductOptionDetail lhs, MenuProductOptionDetail rhs) {
								// Details with an index come first, ordered by index; details
								// without one follow, ordered by name.
								if (lhs.getIndex() != null && rhs.getIndex() != null) return lhs.getIndex().compareTo(rhs.getIndex());
								// Here exactly one side has an index, and the indexed detail sorts
								// first; for example, details with indices 2, none, 1 end up as 1,
								// 2, none.
								if (lhs.getIndex() != null) return -1;
								if (rhs.getIndex() != null) return 1;
								// Names are compared with String.compareTo, which is case
								// sensitive, so "b" sorts after "Z".
								return lhs.getName().compareTo(rhs.getName());
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			wsResult = null;
		}
		return wsResult;
	}

}

package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.model.apidata.OrderDT;
import com.privodex.model.apidata.SaveOrderDT;
import com.privodex.model.apidata.UserDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

/**
 * Registers an order for a user, sending the order and the user together in one body.
 */
public class RegisterOrderTask extends PedidosYaClient<RegisterOrderResult> {

	private SaveOrderDT saveOrderDT = null;
	private OrderDT order = null;
	private UserDT user = null;
	
	/**
	 * Register Order Async Task default Constructor
	 *
	 * @param context
	 */
	public RegisterOrderTask(Activity context) {
		super(context, RegisterOrderResult.class);
	}
	
	/**
	 * Register Order Async Task constructor with param for Progress Dialog (KEEP TO PASS
	 * ACTIVITY NAME)
	 *
	 * @param context
	 *            Context
	 * @param type
	 *            see {@link JSONClient.DialogType}
	 */
	public RegisterOrderTask(Activity context, JSONClient.DialogType type) {
		super(context, type, RegisterOrderResult.class);
	}

	@Override
	protected void onPreExecute(Object[] param) {
		// The order must be parameter 0 and the user parameter 1; a wrong type fails with a
		// ClassCastException before the request is made.
		saveOrderDT = new SaveOrderDT();
		order = (OrderDT) param[0];
		user = (UserDT) param[1];
		saveOrderDT.order = order;
		saveOrderDT.user = user;
	}
	
	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(RegisterOrderInterface.class).registerOrder(saveOrderDT);
	}
	
	@Override
	protected RegisterOrderResult doInBackground(Object... param) {
		RegisterOrderResult ror = null;
		try {
			serviceName = "RegisterOrderClient";
			// Errors are swallowed, so a null result covers both network and parsing failures.
			ror = callWS(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ror;
	}
	
}

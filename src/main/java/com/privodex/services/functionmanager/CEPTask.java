package com.privodex.services.functionmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

/**
 * Resolves a CEP given as a String in params[0].
 */
public class CEPTask extends PedidosYaClient<CEPResult> {
	private String cep = null;

	public CEPTask(Activity context) {
		super(context, CEPResult.class);
	}

	public CEPTask(Activity context, JSONClient.DialogType dialogType) {
		super(context, dialogType, CEPResult.class);
	}

	// Seteamos la query que le vamos a enviar al Servicio
	@Override
	protected void onPreExecute(Object[] params) {
		this.cep = (String) params[0];
	}

	// creamos la llamada al servicio con los parametros de la query
	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(CEPInterface.class).getCep(this.cep);
	}

	@Override
	protected CEPResult doInBackground(Object... params) {
		CEPResult result = null;
		try {
			this.serviceName = CEPInterface.serviceName;
			result = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

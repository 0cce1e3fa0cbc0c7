/*
 * Adds a retry loop around JSONClient.callService and the dialog shown in AsyncTask's no-argument
 * onPreExecute, chosen by dialogType. callWS resets the counter and calls run. run records the
 * time of the service call in preferences, then calls doExecute, a hook that by default goes to
 * callService.
 */
package com.privodex.services.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import com.privodex.utils.AppPreferences;

import unnamed.R;

/**
 * Base client for the app's web services, retrying failed calls.
 *
 * @param <C> the generic type
 */
public abstract class PedidosYaClient<C extends WSResult> extends
		JSONClient<C> {

	/**
	 * Counts failed attempts of the current callWS and is reset at the start of each callWS.
	 */
	private int retries;
	private static final int MAX_RETRIES = 3;

    /**
     * Constructor of PedidosYaClient
     * @param context The Context reference
     */
	public PedidosYaClient(Activity context, Class<C> resultClass) {
		super(context, resultClass);
        retries = 0;
	}

    /**
     * Constructor of PedidosYaClient
     * @param context The Context reference
     * @param tipoDialog The dialog type to show while the web service is processing the request
     */
	public PedidosYaClient(Activity context, DialogType tipoDialog, Class<C> resultClass) {
		super(context, tipoDialog, resultClass);
        retries=0;
	}

	public C callWS(Object... parameters) throws Exception {

        retries = 0;
		Exception exception = null;
		// Allows up to MAX_RETRIES attempts. Two exceptions followed by a result return that
		// result on the third attempt; three exceptions rethrow the last one. A null from
		// callService is not an exception and is returned at once.
		while (retries < MAX_RETRIES) {
			try {
				return run(parameters);
			} catch (Exception ex) {
				exception = ex;
				retries++;
			}
		}
		throw exception;
	}

	protected C run(Object... parameters) throws Exception {
        AppPreferences.updateLastServiceCall(context);
		return doExecute(parameters);
	}


	protected C doExecute(Object... parameters) throws Exception {
		return super.callService(parameters);
	}

	@Override
	public void onPreExecute()
	{
		// ProgressDialog sets its own content view when it is first shown, so setContentView must
		// come after show.
		if (dialogType == DialogType.NORMAL) {
			dialog = new ProgressDialog(context, R.style.progress_dialog);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
            dialog.setContentView(R.layout.progress_dialog);
            ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.progress_tint), android.graphics.PorterDuff.Mode.SRC_IN);
		} else if (dialogType == DialogType.CUSTOM)
		{
			dialog = new ProgressDialog(context,R.style.custom_loader_dialog);
            dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			dialog.setContentView(R.layout.custom_loader);

            // Read now because the delayed loader steps put these strings on the text view seconds
            // later.
            loader_loading_restos = context.getString(R.string.loader_loading_restos);
            loader_still_loading_restos = context.getString(R.string.loader_still_loading_restos);

            animateLoader();
		}
	}

}

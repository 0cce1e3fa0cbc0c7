/*
 * Sends a contact message. onPreExecute turns the raw params into a ContactMessageDT, and
 * setServiceCall wraps that object in the Retrofit POST, so it must run after onPreExecute.
 * doInBackground executes the call through callWS and turns any exception into null. Each of the
 * four recognised message kinds carries a device string made of manufacturer, model and OS
 * release.
 */
package com.privodex.services.contactmanager;

import android.app.Activity;
import android.os.Build;

import com.privodex.model.MenuProduct;
import com.privodex.model.Restaurant;
import com.privodex.model.apidata.ContactMessageDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class ContactMessageTask extends PedidosYaClient<ContactMessageResult>{

	ContactMessageDT messageDT;
	public ContactMessageTask(Activity context) {
		super(context, ContactMessageResult.class);
	}
	
	public ContactMessageTask(Activity context,JSONClient.DialogType dialogType) {
		super(context,dialogType ,ContactMessageResult.class);
	}
	
	@Override
	protected void onPreExecute(Object[] params) {
		setParams(params);
	}
	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(ContactMessageInterface.class).postMessage(messageDT);
	}

	@Override
	protected ContactMessageResult doInBackground(Object... params) {
		ContactMessageResult result;
		try {
			serviceName = ContactMessageInterface.serviceName;	
			result = super.callWS(params);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * params[0] picks the message kind and must be non-null. "city", "restaurant" and "rateno"
	 * read an email String, a Long country id and a message String from params[1] to params[3],
	 * while "product" reads a MenuProduct and a Restaurant. Any other kind leaves messageDT
	 * freshly created with nothing set. Each call replaces the previous ContactMessageDT with a
	 * new one.
	 */
	private void setParams(Object...params){
		messageDT = new ContactMessageDT();
		String from = (String)params[0];
		if (from.equals("city")) {
			String email = (String)params[1];
			Long countryId = (Long)params[2];
			String message = (String)params[3];
			

			String extraInfo = "";
			// For example, manufacturer M, model X and release 9 give "M - X - 9". If an exception
			// occurs, extraInfo stays empty.
			try {
				extraInfo = Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			messageDT.setFromUserEmail(email);
			messageDT.setCountryId(countryId);
			messageDT.setText(message);
			messageDT.setExtraInfo(extraInfo);
		}else if (from.equals("restaurant")) {
			
			String email = (String)params[1];
			Long countryId = (Long)params[2];
			String message = (String)params[3];
			
			String extraInfo = "";
			try {
				extraInfo = Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			messageDT.setFromUserEmail(email);
			messageDT.setCountryId(countryId);
			messageDT.setText(message);
			messageDT.setExtraInfo(extraInfo);
			
		}else if (from.equals("product")) {
			MenuProduct product = (MenuProduct)params[1];
			Restaurant restaurant = (Restaurant)params[2];
			
			
			String extraInfo = "";
			try {
				extraInfo = Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Product reports are flagged as bad reviews, use a fixed sender address and set no
			// country id. The text embeds the product's name, id and section and the restaurant's
			// name.
			messageDT.setBadReview(true);
			
			String text = " Hay un error en el producto: Nombre: (" + product.getName() +") , Id: ("+product.getId()+") , Sección: (" + product.getSection() + ") " +
					", Nombre del resto: (" + restaurant.getName() + ")";
			messageDT.setText(text);
			messageDT.setExtraInfo(extraInfo);
			messageDT.setFromUserEmail("contact@mail.example");
		}else if (from.equals("rateno")) {
			String email = (String)params[1];
			Long countryId = (Long)params[2];
			String message = (String)params[3];
			
			String extraInfo = "";
			try {
				extraInfo = Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sets the same fields as the city case plus the bad-review flag, and puts a fixed
			// label in front of the user's message.
			messageDT.setBadReview(true);
			messageDT.setCountryId(countryId);
			messageDT.setFromUserEmail(email);
			messageDT.setText(" Comentario negativo: " + message);
			messageDT.setExtraInfo(extraInfo);
		}
		
	}

}

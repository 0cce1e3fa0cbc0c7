/*
 * Saves a new address or updates an existing one through an asynchronous web-service task whose
 * mode is fixed by isUpdating at construction. onPreExecute reads eleven positional parameters
 * into an AddressDT. setServiceCall chooses the POST or PUT call from that flag, and
 * doInBackground runs the call through callWS, returning null if it throws.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.model.apidata.AddressDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class SaveAddressTask extends PedidosYaClient<SaveAddressResult> {

	private boolean isUpdating = false;
	private AddressDT addressDT;
	/**
	 * Read from param[0] in both modes; the PUT call puts it in the URL path, and only update mode
	 * also copies it into the body.
	 */
	private Long mAddressId;
	
	/**
	 * Save Address Async Task default Constructor
	 *
	 * @param context
	 */
	public SaveAddressTask(Activity context, boolean isUpdating) {
		super(context, SaveAddressResult.class);
		this.isUpdating = isUpdating;
	}
	
	/**
	 * Save Address Async Task constructor with param for Progress Dialog (KEEP TO PASS
	 * ACTIVITY NAME)
	 *
	 * @param context
	 *            Context
	 * @param type
	 *            see {@link JSONClient.DialogType}
	 */
	public SaveAddressTask(Activity context, boolean isUpdating, JSONClient.DialogType type) {
		super(context, type, SaveAddressResult.class);
		this.isUpdating = isUpdating;
	}

	@Override
	protected void onPreExecute(Object[] param) {

		final String street, number, complement, lat, lon, phone, zipCode, corner, notes;
	    final Long superAreaId;

	    // Parameter order: 0 address id, 1 street, 2 number, 3 complement, 4 lat, 5 lon, 6 phone,
	    // 7 area id, 8 zip code, 9 corner, 10 notes.
	    mAddressId = (Long) param[0];
	    street = (String) param[1];
	    number = (String) param[2];
	    complement = (String) param[3];
	    lat = (String) param[4];
	    lon = (String) param[5];
	    double latDbl = 0;
	    double lonDbl = 0;
	    // Coordinates are parsed only when both are present; if either is null, both stay 0, and a
	    // non-numeric string throws NumberFormatException here.
	    if(lat!=null && lon!=null){
	    	latDbl = Double.valueOf(lat);
		    lonDbl = Double.valueOf(lon);
	    }
	    phone = (String) param[6];
	    superAreaId = (Long) param[7];
	    zipCode = (String)param[8];
	    corner = (String)param[9];
	    notes = (String)param[10];
	    
	    addressDT = new AddressDT();
		if(isUpdating){
			addressDT.setAddressID(mAddressId);
		}
	    addressDT.setAddressStreet(street);	    	    	   
	     addressDT.setAddressDoorNumber(number);
	     addressDT.setAddressComplement(complement);
	     addressDT.setLat(latDbl);
	     addressDT.setLon(lonDbl);
	     addressDT.setAddressPhone(phone);
	     addressDT.setAreaID(superAreaId);
	     addressDT.setAddressZipCode(zipCode);
	     addressDT.setCorner(corner);
	     addressDT.setNotes(notes);   
	}
	
	@Override
	protected void setServiceCall() {
	    SaveAddressInterface sharedServiceCall = retrofit.create(SaveAddressInterface.class);
	    serviceCall = isUpdating ? sharedServiceCall.updateAddress(mAddressId, addressDT) : sharedServiceCall.saveAddress(addressDT);
	    
	}

	@Override
	protected SaveAddressResult doInBackground(Object... param) {
		
		SaveAddressResult sar = null;
		try {
			serviceName = "SaveAddressClient";
			sar = callWS(param);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sar;
	}
	
}

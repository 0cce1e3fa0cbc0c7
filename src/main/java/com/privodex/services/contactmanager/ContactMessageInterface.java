package com.privodex.services.contactmanager;

import com.privodex.model.apidata.ContactMessageDT;

import unnamed.Body;
import unnamed.Call;
import unnamed.POST;

/**
 * Retrofit API that posts a contact message.
 */
public interface ContactMessageInterface {
	
	String serviceName = "ContactMessageClient";
	
	/**
	 * The body is ContactMessageDT, sent as the JSON request body.
	 */
	@POST(value = "messages")
	Call<ContactMessageResult> postMessage(@Body ContactMessageDT contactMessageDT);
	
}

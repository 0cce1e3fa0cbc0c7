/*
 * Retrofit POST to the relative path messages, sending the ContactMessageDT as the request body
 * and parsing the reply into a ContactMessageResult.
 */
package com.privodex.services.contactmanager;

import com.privodex.model.apidata.ContactMessageDT;

import retrofit2.http.Body;
import retrofit2.Call;
import retrofit2.http.POST;

public interface ContactMessageInterface {
	
	String serviceName = "ContactMessageClient";
	
	@POST(value = "messages")
	Call<ContactMessageResult> postMessage(@Body ContactMessageDT contactMessageDT);
	
}

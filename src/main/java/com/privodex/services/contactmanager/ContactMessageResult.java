/*
 * Reply to the contact-message POST; it adds nothing beyond the WSResult base fields.
 */
package com.privodex.services.contactmanager;

import com.privodex.services.core.WSResult;

public class ContactMessageResult extends WSResult{

	public ContactMessageResult() {
		super();
	}
	
}

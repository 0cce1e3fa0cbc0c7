/*
 * Adds no fields; the email-change reply is read entirely through the WSResult base.
 */
package com.privodex.services.usermanager;

import com.privodex.services.core.WSResult;

public class ChangeUserEmailResult extends WSResult {

}

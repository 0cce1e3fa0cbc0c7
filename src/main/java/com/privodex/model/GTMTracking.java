package com.privodex.model;

import java.io.Serializable;

/**
 * Campaign values (utm_source, utm_medium, utm_campaign) taken from a deep link and sent along
 * with tag manager events.
 */
public class GTMTracking implements Serializable {

	private static final long serialVersionUID = 6094851139937342517L;

	private String utm_source;
	private String utm_medium;
	private String utm_campaign;

	public String getUtm_source() {
		return utm_source;
	}

	public void setUtm_source(String utm_source) {
		this.utm_source = utm_source;
	}

	public String getUtm_medium() {
		return utm_medium;
	}

	public void setUtm_medium(String utm_medium) {
		this.utm_medium = utm_medium;
	}

	public String getUtm_campaign() {
		return utm_campaign;
	}

	public void setUtm_campaign(String utm_campaign) {
		this.utm_campaign = utm_campaign;
	}
}

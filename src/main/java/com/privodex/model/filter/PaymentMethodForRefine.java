/*
 * Holds one payment method for filtering, with Spanish and Portuguese descriptions, selection,
 * online and header flags, a background string and a list of restaurant ids. equals matches
 * entries on the two descriptions alone.
 */
package com.privodex.model.filter;

import com.privodex.model.PaymentMethod;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class PaymentMethodForRefine implements Serializable{
	private static final long serialVersionUID = 2898141605545138058L;
	private String descriptionES;
	private String descriptionPT;
	private boolean selected = false;
	private boolean online;
	private String background;
	private boolean header = false;
	private String headerType;
	/**
	 * Starts as an empty list. The getter returns this same list, so additions made through it
	 * change this object, and setRestaurantsIds swaps in the caller's list.
	 */
	private ArrayList<Long> restaurantsIds = new ArrayList<Long>();
	
	
	public String getDescriptionES() {
		return descriptionES;
	}
	public void setDescriptionES(String descriptionES) {
		this.descriptionES = descriptionES;
	}
	public String getDescriptionPT() {
		return descriptionPT;
	}
	public void setDescriptionPT(String descriptionPT) {
		this.descriptionPT = descriptionPT;
	}
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public ArrayList<Long> getRestaurantsIds() {
		return restaurantsIds;
	}
	
	public void setRestaurantsIds(ArrayList<Long> restaurantsIds) {
		this.restaurantsIds = restaurantsIds;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	public boolean isHeader() {
		return header;
	}
	public void setHeader(boolean header) {
		this.header = header;
	}
	public String getHeaderType() {
		return headerType;
	}
	public void setHeaderType(String headerType) {
		this.headerType = headerType;
	}
	
	/**
	 * Two entries are equal when both descriptionES and descriptionPT match exactly; selected,
	 * online, background, header and the id list are ignored. A PaymentMethod with the same two
	 * descriptions also counts as equal. This object's own two descriptions must be non-null,
	 * because equals is called on them directly.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PaymentMethodForRefine) {
			PaymentMethodForRefine method = (PaymentMethodForRefine) o;
			if (this.descriptionES.equals(method.getDescriptionES()) && this.descriptionPT.equals(method.getDescriptionPT())) {
				return true;
			}
		}
		else if (o instanceof PaymentMethod) {
			PaymentMethod method = (PaymentMethod) o;
			if (this.descriptionES.equals(method.getDescriptionES()) && this.descriptionPT.equals(method.getDescriptionPT())) {
				return true;
			}
		}
		return false;
	}

}

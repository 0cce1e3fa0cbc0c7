/*
 * One order line: product id, quantity, unit price, subtotal, notes, and its option groups under
 * the JSON key "optionGroups".
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderDetailDT {

	@SerializedName("product")
    public Long product;
	@SerializedName("quantity")
    public Integer quantity;
	@SerializedName("unitPrice")
	public Double unitPrice;
	@SerializedName("subtotal")
	public Double subtotal;
	@SerializedName("notes")
	public String notes;
	@SerializedName("optionGroups")
	public ArrayList<OrderDetailProductOptionDT> options;
	
	/**
	 * Compares only the option-group lists, so lines for different products with matching options
	 * count as equal.
	 */
	@Override
    public boolean equals(Object o) {
        OrderDetailDT dt = (OrderDetailDT) o;
        return dt.options.equals(this.options);
    }

	@Override
	public String toString() {
		return " OrderDetail [options="+options.toString()+"]";
	}    
}

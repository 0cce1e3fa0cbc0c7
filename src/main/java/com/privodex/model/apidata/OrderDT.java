/*
 * Order payload: a list of OrderDetailDT lines, amounts and discounts, restaurant, address and
 * payment ids, delivery and client info, and a nested DataDT. Equality goes down a chain: details
 * lists, then each detail's option groups, then each group's options, and finally option ids. So
 * two orders are equal when their lines hold the same option ids in the same order, whatever their
 * products, quantities or amounts.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderDT implements Serializable {
	private static final long serialVersionUID = -2498350644672400252L;
	/**
	 * Starts as an empty list, so a new order can be compared or printed before any detail is
	 * added.
	 */
	@SerializedName("details")
	public ArrayList<OrderDetailDT> details = new ArrayList<>();
	@SerializedName("amountNoDiscount")
	public Double amountNoDiscount;
	@SerializedName("shippingAmountNoDiscount")
	public Double shippingAmountNoDiscount;
	@SerializedName("shippingAmount")
	public Double shippingAmount;
	@SerializedName("restaurant")
	public Long restaurant;
	@SerializedName("address")
	public Long address;
	@SerializedName("addressPhone")
	public String addressPhone;
	@SerializedName("paymentMethod")
	public Long paymentMethod;
	@SerializedName("paymentAmount")
	public Double paymentAmount;
    @SerializedName("paymentNotes")
    public String paymentNotes;
	@SerializedName("discountType")
	public String discountType;
	@SerializedName("discount")
	public Integer discount;
	@SerializedName("discountNotes")
	public String discountNotes;
	@SerializedName("notes")
	public String notes;
	@SerializedName("totalAmount")
	public Double totalAmount;
	@SerializedName("deliveryDate")
	public String deliveryDate;
	@SerializedName("pickup")
	public Boolean pickup;
	@SerializedName("repeatedOrderId")
	public Long repeatedOrderId;
	@SerializedName("clientGuid")
	public String clientGuid;
	@SerializedName("application")
	public String application;
	@SerializedName("applicationVersion")
	public String applicationVersion;
	@SerializedName("data")
	public DataDT data;
	/**
	 * A primitive, so it reads as 0.0 when the JSON has no stampsDiscount.
	 */
	@SerializedName("stampsDiscount")
	public double stampsDiscount;

	/**
	 * ArrayList.equals compares size and then each pair in order, so lines listed in a different
	 * order make orders unequal.
	 */
	@Override
    public boolean equals(Object o) {
        OrderDT dt = (OrderDT) o;
        return this.details.equals(dt.details);
    }

	@Override
	public String toString() {
		String s = "";
		for (int i = 0 ; i < details.size() ; ++i)
			s += details.toString();
		return " Order [OrderDetails="+s+"]";
	}    
}

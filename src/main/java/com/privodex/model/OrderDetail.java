/*
 * Describes one line of an order as Gson reads it: the product, its quantity, unit price,
 * subtotal, chosen option groups and free-text notes. Values are stored exactly as received, and
 * nothing here derives subtotal from quantity and unitPrice, so the two can disagree if the source
 * sends them that way.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.apidata.OrderDetailProductOptionDT;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderDetail implements Serializable {
	private static final long serialVersionUID = 52349419828286452L;
	
	@SerializedName("product")
	MenuProduct product;
	/**
	 * The accessors are named getOrderDetailQuantity and setOrderDetailQuantity, but the
	 * annotation keeps the JSON key "quantity". Being an Integer, it is null when the key is
	 * absent.
	 */
	@SerializedName("quantity")
	Integer quantity;
	@SerializedName("subtotal")
	Double subtotal;
	@SerializedName("unitPrice")
	Double unitPrice;
	@SerializedName("optionGroups")
	ArrayList<OrderDetailProductOptionDT> optionGroups;
	@SerializedName("notes")
	String notes;
	
	public Integer getOrderDetailQuantity() {
		return quantity;
	}

	public void setOrderDetailQuantity(Integer orderDetailQuantity) {
		this.quantity = orderDetailQuantity;
	}

	public Double getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(Double subtotal) {
		this.subtotal = subtotal;
	}

	public Double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(Double unitPrice) {
		this.unitPrice = unitPrice;
	}

	@Override
    public String toString() 
	{
		// The output leaves out optionGroups and notes. product is concatenated through its own
		// toString, so a null product prints as "null" instead of failing.
		return "OrderDetail [menuProduct="  + getProduct() + ", quantity=" + getOrderDetailQuantity() + ", subtotal=" + subtotal + ", unitPrice=" + unitPrice + "]";
    }

	public MenuProduct getProduct() {
		return product;
	}

	public void setProduct(MenuProduct product) {
		this.product = product;
	}

	public ArrayList<OrderDetailProductOptionDT> getOptionGroups() {
		return optionGroups;
	}

	public void setOptionGroups(ArrayList<OrderDetailProductOptionDT> optionGroups) {
		this.optionGroups = optionGroups;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	
	
}

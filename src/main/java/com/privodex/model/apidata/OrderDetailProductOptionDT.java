/*
 * One option group inside an order line: the group id, a quantity, and the list of
 * MenuProductOptionDetailDT entries chosen in it. Equality and toString both go through the
 * options list.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderDetailProductOptionDT implements Serializable {
	private static final long serialVersionUID = -5615736348328735886L;
	
	@SerializedName("productOptionGroup")
	Long productOptionGroup;
	
	@SerializedName("quantity")
	int quantity;
	
	@SerializedName("options")
	ArrayList<MenuProductOptionDetailDT> options;

	/**
	 * Equal when both options lists hold equal ids in the same order: ids [3, 5] match [3, 5] but
	 * not [5, 3]. The group id and quantity are ignored.
	 */
	@Override
    public boolean equals(Object o) {
        OrderDetailProductOptionDT dt = (OrderDetailProductOptionDT) o;
        return dt.getOptions().equals(this.getOptions());
    }

	@Override
	public String toString() {
		return "optionGroups [options="+getOptions().toString()+"]";
	}    

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Long getProductOptionGroup() {
        return productOptionGroup;
    }

    public void setProductOptionGroup(Long productOptionGroup) {
        this.productOptionGroup = productOptionGroup;
    }

    public ArrayList<MenuProductOptionDetailDT> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<MenuProductOptionDetailDT> options) {
        this.options = options;
    }
}

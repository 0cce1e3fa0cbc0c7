/*
 * One chosen product option inside an option group: the option id, an amount and a flag for
 * whether it changes the price. Its equals decides how option lists compare, and so how order
 * details compare.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MenuProductOptionDetailDT implements Serializable {
	private static final long serialVersionUID = -5119430533108290690L;

	@SerializedName("productOption")
	Long productOption;
		
	@SerializedName("amount")
	Double amount;
	
	@SerializedName("modifiesPrice")
	boolean modifiesPrice;

    @Override
    public String toString() {
        return "productOption [id="+getProductOption()+"]";
    }

    /**
     * Equality uses only the productOption id, so two entries for option 7 are equal even with
     * different amounts or modifiesPrice flags.
     */
    @Override
    public boolean equals(Object o) {
        MenuProductOptionDetailDT dt = (MenuProductOptionDetailDT) o;
        return this.getProductOption().equals(dt.getProductOption());
    }

    public Long getProductOption() {
        return productOption;
    }

    public void setProductOption(Long productOption) {
        this.productOption = productOption;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public boolean isModifiesPrice() {
        return modifiesPrice;
    }

    public void setModifiesPrice(boolean modifiesPrice) {
        this.modifiesPrice = modifiesPrice;
    }
}

package com.privodex.services.pizzapizzamanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.MenuProductOption;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * A product of the integration menu; only its option groups are read.
 */
public class PizzaPizzaProductResult extends WSResult {

	@SerializedName("optionGroups")
	ArrayList<MenuProductOption> options = new ArrayList<MenuProductOption>();

	public ArrayList<MenuProductOption> getOptions() {
		return options;
	}

}

package com.privodex.model.filter;

import java.io.Serializable;

/**
 * One entry of the sort list. Background is the cell style: "top", "middle" or "bottom".
 */
@SuppressWarnings("serial")
public class SortingOption implements Serializable {
	private static final long serialVersionUID = -3619852270041573092L;
	private String name;
	private boolean selected = false;
	private String background;

	public SortingOption(String name, boolean selected, String background) {
		this.name = name;
		this.selected = selected;
		this.background = background;
	}

	public String getName() {
		return name;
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

}

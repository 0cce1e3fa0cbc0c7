/*
 * Holds one product row of a menu list and reports itself as a non-section item through ListItem.
 * Price and weight are kept as doubles and are turned into text by a shared DecimalFormat.
 * Assignment starts as 'no_assigned' and is the only field that can change after construction.
 */
package unnamed;

import com.privodex.model.MenuSection;

import java.text.DecimalFormat;

public class MenuProductItem implements ListItem 
{
	private String name;
	private double price;
	private double weight;
	private String code;
	private boolean available;
	private String image;
	private boolean combinable;
	private DecimalFormat formatter;

	private String assignment = "no_assigned";
	private Long productId;
	private MenuSection section;
	
	private boolean customizable;
	
	public MenuProductItem(Long productId, String name, double price, double weight, String code, 
			               boolean available, String image, MenuSection section, boolean customizable, boolean isCombinable) {
		this.productId = productId;
		this.combinable = isCombinable;
		this.name = name;
		this.price = price;
		this.weight = weight;
		this.code = code;
		this.available = available;
		this.image = image;
		this.section = section;
		this.customizable = customizable;
		// The pattern keeps at most two decimals and drops trailing zeros, so a price of 12.5
		// shows as 12.5 and 12.0 shows as 12.
		this.formatter = new DecimalFormat("#.##");
	}
	
	@Override
	public boolean isSection() {
		return false;
	}
	
    public String getName() {
		return name;
	}
    
    public String getFormattedPrice() {
		return formatter.format(price);
	}
    
    public String getCode() {
		return code;
	}
    
	public boolean isAvailable() {		
		return available;
	}
	
	  public String getImage() {
		return image;
	}
	  
	public boolean isCombinable() {
			return combinable;
	}

	public String getFormattedWeight() {	
		return formatter.format(weight);
	}

	@Override
	public String toString() {		
		// Uses the raw double rather than the formatter, so a price of 12.0 prints as 12.0 here.
		return name + " " + price;
	}
	
	public void setAssignment(String asignation) {
		this.assignment = asignation;
	}
	
	public String getAssignment() {
		return assignment;
	}
	
	public MenuSection getSection() {
		return section;
	}

	public Long getProductId() {
		return productId;
	}
	
	public boolean isCustomizable()
	{
		return customizable;
	}
	
}

/*
 * Wraps a restaurant with list state: a selected flag that starts false, a note that starts as ""
 * and a position that starts at -1.
 */
package unnamed;

import com.privodex.model.Restaurant;

public class RestaurantEntry {
	private Restaurant restaurant;
	
	private boolean selected = false;
	private String note = "";
	/**
	 * Stays -1 until setPosition is called.
	 */
	private int position = -1;
	
	public RestaurantEntry(Restaurant restaurant) {
		this.restaurant = restaurant;
	}
	
	public Restaurant getRestaurant()
	{
		return restaurant;
	}
	
	@Override
	public String toString() {		
		// Delegates to the restaurant, so a null restaurant makes this throw NullPointerException.
		return restaurant.toString();
	}
	
	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {		
		this.selected = selected;
	}
	
	public String getNote() {	
		return note;
	}

	public void setNote(String note) {		
		this.note = note;
	}
	
	public int getPosition() {	
		return position;
	}

	public void setPosition(int position) {		
		this.position = position;
	}
}

package unnamed;

import com.privodex.model.Restaurant;

/**
 * List row wrapping a Restaurant with selection, note and position state; position is -1 until it
 * is set.
 */
public class RestaurantListItem implements Comparable {
	
	private Restaurant restaurant;
	private boolean selected = false;
	private String note = "";
	private int position = -1;
	
	@Override
	public int compareTo(Object anotherInstance) 
	{
		return compareRestaurant((RestaurantListItem)anotherInstance);
	}
	
	public RestaurantListItem(Restaurant restaurant) {		
		this.restaurant = restaurant;
	}
	
	public Restaurant getRestaurant()
	{
		return restaurant;
	}
	
	@Override
	public String toString() {		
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
	
	/**
	 * Returns 1 when only this item is selected and -1 when only the other is, so selected items
	 * sort after unselected ones; otherwise falls back to the restaurants' own ordering.
	 */
	public int compareRestaurant(RestaurantListItem entry) 
	{
		  int isAvailable = 0;

		  // A null restaurant on either side leaves the result at 0, so the two items count as
		  // equal.
		  if (getSelected() != entry.getSelected())
		    isAvailable = getSelected() ? 1 : -1;
		  else if (restaurant != null && entry.getRestaurant() != null )  
		    isAvailable = restaurant.compareTo(entry.getRestaurant());
		  
		  return isAvailable;
	}
}

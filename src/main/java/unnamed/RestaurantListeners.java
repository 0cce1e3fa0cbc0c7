/*
 * Nested callback reporting a checked Restaurant and a deleted flag.
 */
package unnamed;

import com.privodex.model.Restaurant;

public interface RestaurantListeners {

	interface RestaurantListener{

		void onRestaurantChecked(Restaurant restaurant, boolean deleted);
		
	}
	
}

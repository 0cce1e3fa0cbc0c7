/*
 * Nested callback delivering OrdersListData and whether it was appended.
 */
package unnamed;

import com.privodex.model.OrdersListData;

public interface OrdersListeners {

	interface OrdersListener{

		void onOrdersLoaded(OrdersListData data, boolean appended);
		
	}
	
}

/*
 * Pairs a delivery date, fixed at construction, with an availability flag that setAvailable can
 * change later.
 */
package unnamed;

import com.privodex.model.DeliveryDate;

public class DeliveryDateSelection {
	private boolean available;
	private DeliveryDate deliveryDate;

	public DeliveryDateSelection(boolean available, DeliveryDate deliveryDate) {		
		this.available = available;
		this.deliveryDate = deliveryDate;
	}

	public boolean getAvailable() {
		return available;
	}

	public void setAvailable(boolean _available) {		
		this.available = _available;
	}

	public DeliveryDate getDeliveryDate() {
		return deliveryDate;
	}
}

/*
 * Nested callback interface reporting which CreditCard was selected.
 */
package unnamed;

import com.privodex.model.CreditCard;

public interface CardSelectionListeners {

	public interface CardSelectionListener {

		void onCardSelected(CreditCard card);
		
	}

}

/*
 * Nested callback interface reporting a selected index as int.
 */
package unnamed;

public interface IndexListeners {

	interface IndexListener{

		void onIndexSelected(int index);
		
	}
	
}

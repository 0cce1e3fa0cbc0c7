/*
 * Nested callback interface with one no-argument completion notification.
 */
package unnamed;

public interface CompletionListeners {

	public interface CompletionListener{

		void onCompleted();

	}

}

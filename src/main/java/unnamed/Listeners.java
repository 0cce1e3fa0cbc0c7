/*
 * Nested marker interface that declares no methods at all.
 */
package unnamed;

public interface Listeners {

	public interface Listener{
		
	}
	
}

/*
 * Unchecked exception whose package-private constructors limit creation to this package.
 */
package unnamed;

public class BitlyException extends RuntimeException {

	BitlyException(String message) {
		super(message);
	}

	BitlyException(String message, Throwable t) {
		super(message, t);
	}

}

/*
 * Stores a bit.ly method name and argument pairs for getName and getParameters, leaving parse to
 * subclasses.
 */
package unnamed;

import java.util.Arrays;

public abstract class AbstractBitlyRequest<A> implements BitlyRequest<A> {

	private final String name;
	private final Iterable<NameValuePair<String, String>> parameters;

	public AbstractBitlyRequest(String name, NameValuePair<String, String>... parmeters) {
		// Arrays.asList is backed by the caller's array, so later writes to that array show
		// through getParameters.
		this(name, Arrays.asList(parmeters));
	}
	
	public AbstractBitlyRequest(String name, Iterable<NameValuePair<String, String>> parmeters) {
		this.name = name;
		this.parameters = parmeters;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Iterable<NameValuePair<String, String>> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", parameters=" + parameters + "]";
	}
}

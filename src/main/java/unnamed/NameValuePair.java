package unnamed;

/**
 * One argument of a bit.ly API request: its name and its value.
 */
public class NameValuePair<A, B> {

	private final A name;
	private final B value;

	public NameValuePair(A name, B value) {
		this.name = name;
		this.value = value;
	}

	public A getName() {
		return name;
	}

	public B getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}

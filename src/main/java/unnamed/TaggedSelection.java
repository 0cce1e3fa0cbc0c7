/*
 * Holds a code with an active flag and a count; code and count are fixed at construction and only
 * the flag can change.
 */
package unnamed;

public class TaggedSelection {
	private boolean active;
	private String code;
	private int count;

	public TaggedSelection(boolean active, String code, int count) {		
		this.active = active;
		this.code = code;
		this.count = count;
	}

	/**
	 * Leaves count at the int default of 0.
	 */
	public TaggedSelection(boolean active, String code) {		
		this.active = active;
		this.code = code;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean _active) {
		this.active = _active;
	}

	public String getCode() {
		return code;
	}

	public int getCount() {
		return count;
	}
}

/*
 * Holds a label with an enabled flag; the label is fixed at construction and only the flag can
 * change.
 */
package unnamed;

public class SelectableItem {
	private boolean enabled;
	private String label;
	
	public SelectableItem(boolean enabled, String label) {	
		this.enabled = enabled;
		this.label = label;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean _enabled) {
		this.enabled = _enabled;
	}

	public String getLabel() {
		return label;
	}
}

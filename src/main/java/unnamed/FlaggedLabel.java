/*
 * Holds a label with an active flag; the label is fixed once built and only the flag can change.
 */
package unnamed;

public class FlaggedLabel {
	private boolean active;
	private String label;
	
	public FlaggedLabel(boolean active, String label) 
	{
		this.active = active;
		this.label = label;
	}
	
	public boolean getActive() {
		return active;
	}
	
	public void setActive(boolean _active) {		
		this.active = _active;
	}
	
	public String getLabel() {	
		return label;
	}
}

/*
 * Holds a title with a visibility flag; the title is fixed at construction and only the flag can
 * change.
 */
package unnamed;

public class TitledSelection {
	private boolean visible;
	private String title;
	
	public TitledSelection(boolean visible, String title)
	{
		this.visible = visible;
		this.title = title;
	}
	
	public boolean getVisible() {
		return visible;
	}
	
	public void setVisible(boolean _visible) {		
		this.visible = _visible;
	}
	
	public String getTitle() {	
		return title;
	}
}

package unnamed;

/**
 * Section header in a list of items; isSection always returns true for it.
 */
public class NamedSection implements ListItem {
	private String name;
	private String description;
	
	public NamedSection(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	public void setName(String value)
	{
		name = value;
	}
	public String getName() {		
		return name;
	}
	
	 @Override
	 public boolean isSection() {
		return true;
	 }
	 
	 /**
	  * Compares only by name; casting a non-NamedSection throws, and a null name on either side
	  * throws NullPointerException.
	  */
	 @Override
	 public boolean equals(Object o) {		
		return ((NamedSection)o).getName().equals(name);
	 }
	 
	 @Override
	public String toString() {		
		return name;
	}
}

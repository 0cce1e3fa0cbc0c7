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
	  * Compares only by name; any object that is not a NamedSection, or null, is not equal,
	  * and two null names are equal.
	  */
	 @Override
	 public boolean equals(Object o) {		
		if (!(o instanceof NamedSection)) return false;
		String other = ((NamedSection)o).getName();
		return name == null ? other == null : name.equals(other);
	 }
	 
	 @Override
	 public int hashCode() {
		return name == null ? 0 : name.hashCode();
	 }
	 
	 @Override
	public String toString() {		
		return name;
	}
}

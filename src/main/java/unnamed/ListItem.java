/*
 * Row contract; AreaAdapter casts true items to NamedSection, others Area.
 */
package unnamed;

public interface ListItem {

	boolean isSection();
	
}

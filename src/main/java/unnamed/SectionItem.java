package unnamed;

/**
 * Section header row of a menu list. The image is the file name of the section picture, or null
 * when the section has none. A section titled "final" marks the end of the list and draws as an
 * empty row.
 */
public class SectionItem implements ListItem {

	private String title;
	private String imageName;

	public SectionItem(String title, String imageName) {
		this.title = title;
		this.imageName = imageName;
	}

	/**
	 * A section without a picture, as used for the end marker and for the groups of a filtered
	 * list.
	 */
	public SectionItem(String title) {
		this(title, null);
	}

	@Override
	public boolean isSection() {
		return true;
	}

	public String getTitle() {
		return title;
	}

	public String getImageName() {
		return imageName;
	}
}

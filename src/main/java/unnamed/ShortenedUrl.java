/*
 * Extends BitlyUrl with a newHash flag that toString reports alongside the inherited getters.
 */
package unnamed;

public class ShortenedUrl extends BitlyUrl {

	private final boolean newHash;

	/**
	 * Package-private, so only code in this package builds instances.
	 */
	ShortenedUrl(String globalHash, String userHash, String longUrl,
			String shortUrl, String urlHash, boolean newHash) {
		super(globalHash, userHash, longUrl, shortUrl, urlHash);
		this.newHash = newHash;
	}

	@Override
	public String toString() {
		return "ShortenedUrl [newHash=" + newHash + ", getGlobalHash()="
				+ getGlobalHash() + ", getLongUrl()=" + getLongUrl()
				+ ", getShortUrl()=" + getShortUrl() + ", getUserHash()="
				+ getUserHash() + "]";
	}

	
	
}

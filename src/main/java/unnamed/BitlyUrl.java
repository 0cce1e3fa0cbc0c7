package unnamed;

/**
 * A bit.ly link as the API describes it: the hashes, the long url and the short url.
 */
public class BitlyUrl {

	private final String globalHash;
	private final String userHash;
	private final String longUrl;
	private final String shortUrl;
	private final String urlHash;

	BitlyUrl(String globalHash, String userHash, String longUrl, String shortUrl, String urlHash) {
		this.globalHash = globalHash;
		this.userHash = userHash;
		this.longUrl = longUrl;
		this.shortUrl = shortUrl;
		this.urlHash = urlHash;
	}

	public String getGlobalHash() {
		return globalHash;
	}

	public String getUserHash() {
		return userHash;
	}

	public String getLongUrl() {
		return longUrl;
	}

	public String getShortUrl() {
		return shortUrl;
	}
}

package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The bit.ly API methods this client knows: only "shorten".
 */
final class BitlyRequests {

	private BitlyRequests() {
	}

	@SuppressWarnings("unchecked")
	static BitlyRequest<ShortenedUrl> shorten(String longUrl) {
		return new AbstractBitlyRequest<ShortenedUrl>("shorten", new NameValuePair<String, String>("longUrl", longUrl)) {
			@Override
			public ShortenedUrl parse(BitlyClient.BitlyRequester requester, Document d) {
				// The v3 reply: <response><data><url/><hash/><global_hash/><long_url/><new_hash/></data></response>
				String hash = text(d, "hash");
				return new ShortenedUrl(text(d, "global_hash"), hash, text(d, "long_url"), text(d, "url"), hash,
						"1".equals(text(d, "new_hash")));
			}
		};
	}

	/** Text of the first element with that name, or "" when the reply has none. */
	static String text(Document d, String tagName) {
		NodeList nodes = d.getElementsByTagName(tagName);
		if (nodes.getLength() == 0) {
			return "";
		}
		return nodes.item(0).getTextContent().trim();
	}
}

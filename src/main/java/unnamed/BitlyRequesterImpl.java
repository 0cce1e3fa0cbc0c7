/*
 * Builds a bit.ly v3 call from apiBase, the method name, the login and key, the host of
 * shortDomain and the request's parameters, all URL-encoded. It then GETs the call and parses the
 * XML reply into a DOM. A connection or parse failure becomes a BitlyException naming the request,
 * and a status_code other than 200 becomes one carrying status_txt. Otherwise the request's own
 * parse turns the document into its result.
 */
package unnamed;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Runs requests against the bit.ly v3 API with a login and API key: one GET per request, XML
 * reply, status_code 200 or a BitlyException with the reply's status_txt.
 */
class BitlyRequesterImpl implements BitlyClient.BitlyRequester {

	private final String shortDomain;
	private final String login;
	private final String apiKey;
	private final String apiBase;

	BitlyRequesterImpl(String shortDomain, String login, String apiKey, String apiBase) {
		this.shortDomain = shortDomain;
		this.login = login;
		this.apiKey = apiKey;
		this.apiBase = apiBase;
	}

	@Override
	public <A> A execute(BitlyRequest<A> request) {
		Document document;
		try {
			// apiBase and the method name are joined with nothing in between. If shortDomain is
			// not a full URL, new URL throws, and the catch below turns that into a
			// BitlyException.
			StringBuilder url = new StringBuilder(apiBase).append(request.getName())
					.append("?format=xml&login=").append(encode(login))
					.append("&apiKey=").append(encode(apiKey))
					.append("&domain=").append(encode(new URL(shortDomain).getHost()));
			for (NameValuePair<String, String> parameter : request.getParameters()) {
				url.append('&').append(encode(parameter.getName())).append('=').append(encode(parameter.getValue()));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			try {
				InputStream in = connection.getInputStream();
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				// Disconnects only after parse has read the whole stream, and also when parsing
				// fails.
				connection.disconnect();
			}
		} catch (Exception e) {
			throw new BitlyException("Could not call the bit.ly API: " + request, e);
		}
		// text returns "" when the tag is absent, so a reply without status_code also throws.
		if (!"200".equals(BitlyRequests.text(document, "status_code"))) {
			throw new BitlyException(BitlyRequests.text(document, "status_txt"));
		}
		return request.parse(this, document);
	}

	@Override
	public String getApiKey() {
		return apiKey;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// A null value is sent as an empty parameter instead of failing.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}

package unnamed;

/**
 * Entry point for accessing the bitly API.  Contains static factory methods
 * for creating requesters and requests.
 *
 */
public final class BitlyClient {

	/**
	 * Interface that all clients for performing bit.ly API operations must implement.
	 * An instance of the client can be obtained via
	 * {@link BitlyClient#createClient(String, String)}.  Requests to the bit.ly api
	 * are started by taking an instance of a {@link BitlyRequest} implementation and
	 * calling {@link BitlyRequester#execute(BitlyRequest)} with it.
	 *
	 */
	public static interface BitlyRequester {

	 /**
	  * Method that executes the request and returns data corresponding to it.
	  *
	  * @param <A> type paramater that corresponds to the type that this
	  *			method will return
	  * @param request object that should be executed
	  */
	 <A> A execute(BitlyRequest<A> request);

	 /**
	  * Returns the API key used by this particular requester.
	  *
	  * @return API key used for this particular requester.
	  */
	 String getApiKey();
	}

	/**
	 * Factory method that creates a {@link BitlyRequester} that will perform
	 * API operations on a bit.ly account.
	 *
	 * @param login bit.ly account username
	 * @param apiKey api to be used for the bit.ly account
	 * @return implementation of {@link BitlyRequester}
	 */
	public static BitlyRequester createClient(String login, String apiKey) {
		// The short-link domain and the v3 API base are fixed here, and both use plain http. Each
		// call builds a new requester, so nothing is shared between clients.
		return new BitlyRequesterImpl("http://bit.ly/", login, apiKey, "http://api.bit.ly/v3/");
	}

	/**
	 * Factory method that creates a {@link BitlyRequest} for shortening
	 * a given url.
	 *
	 * @param longUrl the url to be shortened
	 * @return shorten request
	 */
	public static BitlyRequest<ShortenedUrl> shortenRequest(String longUrl) {
		// The request holds no login or key, so any requester can execute it.
		return BitlyRequests.shorten(longUrl);
	}

}

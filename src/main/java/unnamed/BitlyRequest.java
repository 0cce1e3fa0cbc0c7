package unnamed;

import org.w3c.dom.Document;

/**
 * A request names an API method, lists its arguments, and turns the XML reply into A. parse
 * receives the requester so it can make follow-up calls while parsing.
 */
public interface BitlyRequest<A> {

	/**
	 * Returns the name of the bit.ly api method associated with this request.
	 *
	 * @return bit.ly api method associated with the request
	 */
	String getName();

	/**
	 * Returns the 'arg' names paired to the 'value's that are passed
	 * into the bit.ly api.
	 *
	 * @return string pair iterable for all of the bit.ly method's arguments
	 */
	Iterable<NameValuePair<String, String>> getParameters();

	/**
	 * Transforms an xml document into the appropriate object type.
	 *
	 * @param requester instance that should be used to allow other api calls for parsing
	 * @param d xml document to be converted to an instance of the return type
	 * @return entity that was generated as the answer (or box containing the answer) of the api call
	 */
	A parse(BitlyClient.BitlyRequester requester, Document d);

}

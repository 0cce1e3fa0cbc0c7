package unnamed;

/**
 * Answer of the card gateway to a buy or rebuy request: the public answer key to send with the
 * order, together with the gateway's operation and fraud check ids; onFailure when the gateway
 * could not be reached or gave no key.
 */
public interface PublicAnswerKeyCallback {

	void onPublicAnswerKey(String status, String publicAnswerKey, String operationId, long fraudCheckId);

	void onFailure();

}

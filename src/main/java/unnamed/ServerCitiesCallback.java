package unnamed;

import com.privodex.model.Session;

/**
 * Told by ServerCitiesController when the server's city lookup for a location ends. The status is
 * the one the search was started with (possibly turned into "no_city"), or "log", "error",
 * "invalid_token"; success tells whether the session's selected city was set from the answer.
 */
public interface ServerCitiesCallback {

	void onServerCitiesResult(String cityStatus, Session session, boolean success);

}

package unnamed;

import com.privodex.model.Session;

/**
 * Told by BannerManager when a banner load ends: status "resultOk" (the filtered banners are in the
 * session), "log" (the server logged an error) or "error" (the request failed).
 */
public interface BannerDisplayListener {

	void onBannerResult(String status, Session session, boolean success);

}

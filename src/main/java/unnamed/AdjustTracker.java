/*
 * Builds an Adjust SDK event from a map of keys to values and sends it, through one shared
 * instance that keeps no per-event state. The keys event, revenue, total_revenue and
 * currency_revenue steer the event, and each other entry is printed and added as both a callback
 * and a partner parameter. The order hooks, clear and reset have empty bodies.
 */
package unnamed;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.apidata.OrderDT;

import java.util.Map;

public class AdjustTracker
{
	final private String eventKey = "event";
	final private String revenueKey = "revenue";
	final private String totalRevenueKey = "total_revenue";
	final private String currencyRevenueKey = "currency_revenue";

	private static AdjustTracker instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static AdjustTracker getInstance() {
		if (instance == null)
		{
			instance = new AdjustTracker();
		}

		return instance;
	}

	public void trackEvent(Map<String, Object> params)
	{
		try
		{
			// A missing event key makes toString throw; the catch below prints the stack trace and
			// no event is sent.
			AdjustEvent event = new AdjustEvent(params.get(eventKey).toString());
			Object rev = params.get(revenueKey);

			for(Map.Entry<String, Object> entry : params.entrySet())
			{
				// Reserved keys are matched in lower case, so a key such as 'Revenue' is also kept
				// out of the parameters, while the lookups above and below use the exact lowercase
				// keys.
				if (!entry.getKey().toLowerCase().equals(eventKey) && !entry.getKey().toLowerCase().equals(revenueKey) && !entry.getKey().toLowerCase().equals(totalRevenueKey) && !entry.getKey().toLowerCase().equals(currencyRevenueKey))
				{
					System.out.println(entry.getKey() + " - "+ entry.getValue());
					event.addCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
					event.addPartnerParameter(entry.getKey(), String.valueOf(entry.getValue()));

				}
			}
			// Revenue is set only when the revenue value reads 'true' in any case. total_revenue
			// must then parse as a double, for example '12.5', and currency_revenue must be
			// present, or the catch swallows the error.
			if (rev != null && rev.toString().toLowerCase().equals("true"))
			{
				event.setRevenue(Double.parseDouble(params.get(totalRevenueKey).toString()), params.get(currencyRevenueKey).toString());
			}
			Adjust.trackEvent(event);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onOrderPlaced(OrderDT order, Session session,
			Restaurant restaurant, long locationID) {
	}

	public void onOrderConfirmed(OrderDT order, Session session,
			Restaurant restaurant, long locationID) {
		
	}

	public void clear() {
		
	}

	public void reset() {
		
	}
}

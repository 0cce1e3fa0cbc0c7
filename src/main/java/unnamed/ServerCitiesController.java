/*
 * Runs a ServerCitiesTask that looks up a city and country for the given coordinates, area and
 * URL. It turns the result into a status, an updated session and a success flag, then passes all
 * three to a ServerCitiesCallback. search stores the callback, session and incoming city status on
 * the singleton and starts the task; the one shared listener reads those fields when the task
 * answers. Depending on session mode and status, the session's selected city is replaced by the
 * returned city, which carries the returned country with its currency symbol and rate copied in.
 */
package unnamed;

import android.app.Activity;

import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.locations.ServerCitiesResult;
import com.privodex.services.locations.ServerCitiesTask;

public class ServerCitiesController {

    private static ServerCitiesController instance;
    private ServerCitiesTask serverCitiesTask;

    private ServerCitiesController() {

    }

    public static ServerCitiesController getInstance() {
        if (instance == null)
            instance = new ServerCitiesController();
        return instance;
    }

    /**
     * These three fields belong to the most recent search. A later search replaces them, so a
     * reply from an earlier task is reported with the newest callback, session and status.
     */
    private ServerCitiesCallback callback;
    private String cityStatus;
    private Session session;

    public void search( Activity activity, Session session, String lat, String lon, Long areaId, String url, String cityStatus, ServerCitiesCallback callback ) {
        this.callback = callback;
        // Each search creates a fresh task that shows no progress dialog. The previous task is
        // only replaced, not cancelled.
        setTask( new ServerCitiesTask( activity, JSONClient.DialogType.NONE ) );
        getTask().setCallback(serverCitiesListener);
        this.cityStatus = cityStatus;
        this.session = session;
        getTask().execute( lat, lon, areaId, url );
    }

    private ServiceTaskCallback<ServerCitiesResult> serverCitiesListener = new ServiceTaskCallback<ServerCitiesResult>() {

        @Override
        public void onSuccess(ServerCitiesResult result) {
            handleResult(result);
        }

        public void handleResult(ServerCitiesResult result) {
            boolean serverCitiesOk = false;
            // A responseCode of 0 reports "log" with success false and leaves the session's
            // selected city unchanged.
            if ( result != null && result.responseCode == 0 ) {
                callback.onServerCitiesResult( "log", session, false );
            } else {
                // In server-only mode the returned city is stored whenever both city and country
                // are present. Success is reported only when the returned country code matches the
                // session's; otherwise the status becomes "no_city". For example, session country
                // AR with result country UY stores the city and reports ("no_city", false).
                if ( session != null && session.isServerOnly() && result != null && result.getCity() != null && result.getCountry() != null ) {			//CHECKSESSIONCITY DIFERENTE A DEFAULTCOUNTRY EN SERVER ONLY
                    if ( !result.getCountry().getCode().equals( session.returnCountryCode() ) ) {
                        // This overwrites the cityStatus field itself, so it stays "no_city" until
                        // the next search sets it.
                        cityStatus = "no_city";
                    } else {
                        serverCitiesOk = true;
                    }
                    City auxCity = result.getCity();
                    auxCity.setAddressName( result.getCity().getName() );
                    Country auxCountry = result.getCountry();
                    // The country's currency and rate fields are filled from its nested currency
                    // object before the city goes onto the session.
                    auxCountry.setCurrency( auxCountry.getCurrencyObject().getSymbol() );
                    auxCountry.setCurrencyRate( auxCountry.getCurrencyObject().getCurrentRate().getValue() );
                    auxCity.setCountry( auxCountry );
                    session.setSelectedCity( auxCity);
                } else if ( session != null && session.isClientServer() && result != null && (cityStatus.equals("no_country") || cityStatus.equals("no_city"))) {	//Cliente
                    // For either status, the city is stored and success is set only when the
                    // result has both a country and a city. A result missing either one leaves the
                    // session as it was.
                    if ( cityStatus.equals("no_country") && result.getCountry() != null && result.getCity() != null ) {
                        City auxCity = result.getCity();
                        auxCity.setAddressName( result.getCity().getName() );
                        Country auxCountry = result.getCountry();
                        auxCountry.setCurrency( auxCountry.getCurrencyObject().getSymbol() );
                        auxCountry.setCurrencyRate( auxCountry.getCurrencyObject().getCurrentRate().getValue() );
                        auxCity.setCountry( auxCountry );
                        session.setSelectedCity( auxCity);
                        serverCitiesOk = true;
                    } else {
                        if ( cityStatus.equals("no_country") && result.getCountry() != null && result.getCity() == null ) {
                        } else {
                            if ( cityStatus.equals("no_city") && result.getCountry() != null && result.getCity() != null ) {
                                City auxCity = result.getCity();
                                auxCity.setAddressName( result.getCity().getName() );
                                Country auxCountry = result.getCountry();
                                auxCountry.setCurrency( auxCountry.getCurrencyObject().getSymbol() );
                                auxCountry.setCurrencyRate( auxCountry.getCurrencyObject().getCurrentRate().getValue() );
                                auxCity.setCountry( auxCountry );
                                session.setSelectedCity( auxCity);
                                serverCitiesOk = true;
                            } else {
                                if ( cityStatus.equals("no_city") && result.getCountry() != null && result.getCity() == null ) {
                                }
                            }
                        }
                    }
                }
                // Reached whenever the result is null or its code is non-zero, with the status
                // possibly rewritten above.
                callback.onServerCitiesResult( cityStatus, session, serverCitiesOk );
            }

        }

        @Override
        public void onFail() {
            // A failed request reports success false, with the status "error".
            callback.onServerCitiesResult("error", session, false);
        }

        @Override
        public void onRefreshToken() {
            // A token refresh is reported as "invalid_token" with success false; nothing is
            // retried here.
            callback.onServerCitiesResult("invalid_token", session, false);
        }


    };

    /**
     * Dismisses the task's dialog and cancels the task with interruption allowed. Before any
     * search there is no task, so it does nothing.
     */
    public void cancel2() {
        if ( getTask() != null ) {
            getTask().cancelDialog();
            getTask().cancel(true);
        }
    }

    public ServerCitiesTask getTask() {
        return serverCitiesTask;
    }

    public void setTask(ServerCitiesTask serverCitiesTask) {
        this.serverCitiesTask = serverCitiesTask;
    }
}

/*
 * Finds the device location through Android's GPS and network providers. requestLocation replaces
 * any earlier listeners, registers both providers for updates, and immediately returns the better
 * of their last known fixes. It returns null when neither fix exists or the chosen one lies more
 * than five minutes from now. Later fixes arrive on the listeners and pass through onNewLocation,
 * which hands a fix to the LocationCallback only when isBetterLocation ranks it above the last one
 * delivered. stopUpdates unregisters the listeners.
 */
package unnamed;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class LocationFinder {

    private LocationCallback locationCallback;
    private Context context;
    /**
     * Holds the best fix delivered to the callback so far. requestLocation never resets it, so
     * after a new request an update still has to beat the fix from earlier requests.
     */
    private Location lastLocation;
    /**
     * Holds the result of the latest requestLocation call, which that call also returns.
     */
    public Location location;
    private LocationListener networkListener;
    private LocationListener gpsListener;
    private GpsStatus.Listener gpsStatusListener;
    /**
     * Reflects only whether the network provider was enabled at the last request; GPS availability
     * does not change it.
     */
    private boolean listening = false;
    public boolean requestingLocation = false;

    public LocationFinder(Context context, LocationCallback callback) {
        this.context = context;
        this.locationCallback = callback;
    }

    public Location requestLocation () {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Removing the old listeners first keeps repeated calls from stacking registrations that
        // would each deliver updates.
        stopUpdates();

        // Define a listener that responds to location updates
        networkListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Log.i ("LocationManager", "Network Location Changed Network");// Called when a new location is found by the network location provider.
                onNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i("LocationManager", "onStatusChanged Network");
            }

            public void onProviderEnabled(String provider) {
                Log.i("LocationManager", "onProviderEnabled Network");
            }

            public void onProviderDisabled(String provider) {
                Log.i("LocationManager", "onProviderDisabled Network");

            }
        };

        gpsListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Log.i ("LocationManager", "GPS Location Changed");// Called when a new location is found by the gps location provider.

                onNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i("LocationManager", "onStatusChanged GPS");
            }

            public void onProviderEnabled(String provider) {
                Log.i("LocationManager", "onProviderEnabled GPS");
            }

            public void onProviderDisabled(String provider) {
                Log.i("LocationManager", "onProviderDisabled GPS");
            }
        };

        Location gpsLastLocation = null;

        // This is if I am using the GPS Service
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i("LocationManager", "Gps provider enabled");
            // Requests GPS updates with a minimum interval of 2000 ms and a minimum distance of 50
            // m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, gpsListener);
            // This status listener only writes log lines; it plays no part in which location is
            // chosen.
            gpsStatusListener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {
                    switch (event) {
                        case GpsStatus.GPS_EVENT_STARTED:
                            Log.i ("LocationManager", "GPS was started");
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            break;
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            Log.i("LocationManager", "The GPS got a FIX, Setting location upates from the GPS_PROVIDER");
                            break;
                    }
                }
            };
            locationManager.addGpsStatusListener(gpsStatusListener);
            gpsLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        Location networkLastLocation = null;

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            setListening(true);
            Log.i("LocationManager", "Network provider enabled");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 50, networkListener);
            if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                networkLastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } else {
            setListening(false);
        }

        location = null;

        // GPS is taken first. The network fix replaces it when GPS had none, because
        // isBetterLocation accepts any fix against null, or when isBetterLocation prefers it.
        if (gpsLastLocation != null) {
            location = gpsLastLocation;
        }

        if (networkLastLocation != null && isBetterLocation(networkLastLocation, gpsLastLocation)) {
            location = networkLastLocation;
        }

        // A null location counts as recent and so stays null. A fix more than five minutes before
        // or after now is dropped, yet the providers stay registered.
        if (!isLocationRecent(location)) {
            location = null;
        }

        return location;
    }

    /**
     * Ranks a candidate against the current best. A candidate always wins against a null best, a
     * time gap of more than two minutes decides by time alone, and otherwise accuracy and provider
     * decide. For example, a fix 30 s newer with accuracy 20 m against 15 m is less accurate by 5,
     * so it wins only if both came from the same provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        final int TWO_MINUTES = 1000 * 60 * 2;

        if (currentBestLocation != null) {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                return true;
            } else if (isSignificantlyOlder) {
                return false;
            }

            // Android accuracy is a radius in metres, so a larger value means a worse fix. The
            // float difference is truncated to int, so a gap under 1 m, such as 0.7, counts as
            // equal.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 10000;

            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

            // A more accurate fix wins even when it is up to two minutes older.
            if (isMoreAccurate) {
                return true;
            } else if (isNewer && !isLessAccurate) {
                return true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return true;
            }
            return false;
        }
        return true;
    }

    protected boolean isLocationRecent(Location currentLocation) {
        final int FIVE_MINUTES = 1000 * 60 * 5;
        boolean isRecent = true;

        if (currentLocation != null) {
            Date currentDate = new Date();

            // The delta is negative when the fix lies in the past. A fix taken six minutes ago
            // gives -360000, which is below -300000, so it is not recent.
            long timeDelta = currentLocation.getTime() - currentDate.getTime();
            boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;

            if (isSignificantlyNewer || isSignificantlyOlder)
                isRecent = false;
            else {
                isRecent = true;
            }

        }
        return isRecent;
    }

    /**
     * Two null providers count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public interface LocationCallback {
        public void onLocationFound(Location location);
    }

    /**
     * Runs for every update from either listener. A rejected fix is not stored, so the callback
     * only ever sees fixes that rank above the one before.
     */
    private void onNewLocation(Location location) {
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            Log.i ("LocationManager", "Got new location");
            locationCallback.onLocationFound(lastLocation);
        }
    }

    /**
     * Each listener field is nulled after removal, so a second call, or the call from
     * requestLocation before any listener exists, does nothing.
     */
    public void stopUpdates() {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Remove the listener you previously added
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }

        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }

        if (gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            gpsStatusListener = null;
        }
    }

    public boolean isListening() {
        return listening;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }
}

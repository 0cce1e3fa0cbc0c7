/*
 * Robolectric shadows that answer the app's Play services and location calls from the fix that
 * AppHarness.setLocation stores in the LocationManager. Availability reports a status a test can
 * set. ClientBuilder gathers connection callbacks and builds a Client, whose connect posts
 * onConnected to the main looper. FusedLocation and GpsStatusByTarget deliver the device fix
 * through posts on that same looper. None of these posted callbacks run until the main looper is
 * idled, for example by AppHarness.idleUntil or settle.
 */
package com.privodex;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Google Play services as installed on the device under test: it is available, an API client
 * connects at once, and the fused location provider reports the device's own fix, which the
 * host's LocationManager holds (see AppHarness.setLocation).
 */
public final class DevicePlayServices {

    private DevicePlayServices() {
    }

    /**
     * Reads only the GPS provider's last fix, and returns null until setLocation has simulated
     * one.
     */
    static Location deviceLocation() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * The shadow replaces the static availability check for every caller in the test run.
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class Availability {
        /** What the device answers; a test may put an outdated Play services there. */
        public static int status = ConnectionResult.SUCCESS;

        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // Because the field is static, a value a test sets stays in effect for later calls
            // until something sets it again.
            return status;
        }
    }

    /**
     * Each shadowed builder instance keeps its own callback list.
     */
    @Implements(GoogleApiClient.Builder.class)
    public static class ClientBuilder {
        @RealObject
        private GoogleApiClient.Builder real;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        public GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            // Returning the real builder keeps the app's chained builder calls working.
            return real;
        }

        @Implementation
        public GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            // The API passed in is not recorded, so a built Client treats every API alike.
            return real;
        }

        @Implementation
        public GoogleApiClient build() {
            // The Client receives the callbacks added so far; callbacks added to the builder
            // afterwards do not reach it.
            return new Client(callbacks);
        }
    }

    /** Fused location: the last fix, and updates that deliver it on the main looper. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class FusedLocation {
        @Implementation
        public Location getLastLocation(GoogleApiClient client) {
            return deviceLocation();
        }

        @Implementation
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            // The fix is read when the post runs, not when the request is made, so a location set
            // between the two is the one delivered. The listener gets at most one update per
            // request, and nothing when no fix exists.
            new Handler(Looper.getMainLooper()).post(() -> {
                Location location = deviceLocation();
                if (location != null) {
                    listener.onLocationChanged(location);
                }
            });
            // No PendingResult is returned; the method returns null.
            return null;
        }

        @Implementation
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            return null;
        }
    }

    /**
     * The device's LocationManager. Its receiver reports the device's fix, fresh, to a listener
     * that asks for updates, as a GPS does within its interval. Android refuses GpsStatus
     * listeners only to an app that targets Android 12 or later (a compat change enabled after
     * SDK 30); Robolectric refuses them on every app at SDK 35, whatever the manifest's target.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusByTarget extends ShadowLocationManager {
        private static final int LAST_TARGET_WITH_GPS_STATUS = 30;
        private final Set<GpsStatus.Listener> listeners = new HashSet<>();

        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance,
                android.location.LocationListener listener) {
            // The superclass registers the listener first, so the simulated fix posted below
            // reaches it.
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
            Location fix = getLastKnownLocation(provider);
            if (fix != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The copy gets the current wall-clock and elapsed-realtime stamps, so the
                    // listener sees a fix taken now rather than the stored one's stamps.
                    Location fresh = new Location(fix);
                    fresh.setTime(System.currentTimeMillis());
                    fresh.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    simulateLocation(fresh);
                });
            }
        }

        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // The check runs before the set changes. For example, targetSdkVersion 31 is above 30
            // and throws, while 30 passes and the listener is added.
            refuseAboveTarget();
            // Returns false when the same listener is already present, because the set holds each
            // listener only once.
            return listeners.add(listener);
        }

        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            // Removal is refused under the same target rule as adding, so an app above the limit
            // fails on either call.
            refuseAboveTarget();
            listeners.remove(listener);
        }

        private static void refuseAboveTarget() {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > LAST_TARGET_WITH_GPS_STATUS) {
                throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
            }
        }
    }

    /**
     * A GoogleApiClient whose state is the connected flag and a private copy of the builder's
     * callbacks.
     */
    static class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            // Copying the list means later register and unregister calls change only this client.
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // The flag is set before the post, so isConnected is true immediately, while
            // onConnected runs only once the main looper is idled.
            connected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks callback : callbacks) {
                    // Every callback receives a null connection hint.
                    callback.onConnected(null);
                }
            });
        }

        @Override
        public ConnectionResult blockingConnect() {
            // This path sets the connected flag without calling any onConnected callbacks.
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            // Each reconnect posts onConnected to all callbacks again.
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // Answers for any API from the connected flag alone, since the builder records no API.
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            // A disconnected client reports SERVICE_DISABLED for any API.
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED);
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            return null;
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callback) {
            // The list is not checked for duplicates, so a callback registered twice is called
            // twice on each connect.
            callbacks.add(callback);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
            return callbacks.contains(callback);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.remove(callback);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            // Failed-connection listeners are never stored, because this client never fails to
            // connect.
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}

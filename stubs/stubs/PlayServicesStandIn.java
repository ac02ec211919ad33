/*
 * Stand-in for the Google Play services app, which no test machine has. The app keeps the real
 * play-services-location library; these Robolectric shadows stand in for the part of it that talks to
 * the Play services app: the API client's connection and the fused location provider, which here
 * delivers the positions the run gives (deliver(Location)). Test-side code only.
 * Use with @Config(shadows = {PlayServicesStandIn.ClientBuilder.class, PlayServicesStandIn.FusedLocation.class}).
 */
package stubs;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PlayServicesStandIn {
    /** Location listeners the app registered with the fused provider, and the looper each is called on. */
    public static final Map<LocationListener, Looper> updates = new LinkedHashMap<>();
    /** The provider's last position (given by the run). */
    public static volatile Location lastLocation;

    /** A new position from the fused provider: it becomes the last one and reaches every registered listener on its looper. */
    public static void deliver(Location location) {
        lastLocation = location;
        synchronized (updates) {
            for (Map.Entry<LocationListener, Looper> entry : updates.entrySet()) {
                LocationListener listener = entry.getKey();
                new Handler(entry.getValue()).post(() -> listener.onLocationChanged(location));
            }
        }
    }

    /** GoogleApiClient.Builder: build() gives a client connected to the stand-in instead of the Play services app. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ClientBuilder {
        @RealObject
        private GoogleApiClient.Builder real;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            return real;
        }

        @Implementation
        protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return real;
        }

        @Implementation
        protected GoogleApiClient build() {
            return new Client(callbacks, failedListeners);
        }

        @Resetter
        public static void reset() {
            synchronized (updates) {
                updates.clear();
            }
            lastLocation = null;
        }
    }

    /** The fused location provider of the location library (LocationServices.FusedLocationApi). */
    @Implements(className = "com.google.android.gms.internal.location.zzau")
    public static class FusedLocation {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            return lastLocation;
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               LocationListener listener, Looper looper) {
            checkConnected(client);
            synchronized (updates) {
                updates.put(listener, looper != null ? looper : Looper.myLooper());
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               LocationListener listener) {
            return requestLocationUpdates(client, request, listener, null);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            checkConnected(client);
            synchronized (updates) {
                updates.remove(listener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        private static void checkConnected(GoogleApiClient client) {
            // as the library does: calls need a connected client
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** An API client whose connection to the stand-in succeeds, reported on the main looper like the library does. */
    public static class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private final List<OnConnectionFailedListener> failedListeners;
        private volatile boolean connected;
        private volatile boolean connecting;

        Client(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
            this.callbacks = new ArrayList<>(callbacks);
            this.failedListeners = new ArrayList<>(failedListeners);
        }

        @Override
        public void connect() {
            if (connected || connecting) return;
            connecting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                connected = true;
                connecting = false;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) callback.onConnected(null);
            });
        }

        @NonNull
        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @NonNull
        @Override
        public ConnectionResult blockingConnect(long timeout, @NonNull TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            connected = false;
            connecting = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @NonNull
        @Override
        public ConnectionResult getConnectionResult(@NonNull Api<?> api) {
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.API_UNAVAILABLE);
        }

        @NonNull
        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void dump(@NonNull String prefix, FileDescriptor fd, @NonNull PrintWriter writer, String[] args) {
            writer.println(prefix + "Play services stand-in client, connected=" + connected);
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @Override
        public boolean hasConnectedApi(@NonNull Api<?> api) {
            return connected;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public boolean isConnectionCallbacksRegistered(@NonNull ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(@NonNull OnConnectionFailedListener listener) {
            return failedListeners.contains(listener);
        }

        @Override
        public void registerConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.add(listener);
        }

        @Override
        public void registerConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListeners.add(listener);
        }

        @Override
        public void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void unregisterConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListeners.remove(listener);
        }

        @Override
        public void stopAutoManage(@NonNull FragmentActivity activity) {
            disconnect();
        }
    }
}

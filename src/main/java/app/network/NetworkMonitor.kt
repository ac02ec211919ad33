package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.core.content.getSystemService
import androidx.databinding.BaseObservable
import util.events.EventBroadcaster
import app.network.ConnectionState.Connected
import app.network.ConnectionState.Connected.ConnectedReason
import app.network.ConnectionState.Disconnected
import app.network.ConnectionState.Disconnected.DisconnectedReason

/**
 * Monitors network connections.
 * This looks to see if we're connected, but not if our connection is
 * actually to the Internet.
 */
class NetworkMonitor(context: Context) : BaseObservable() {

    val appContext: Context = context.applicationContext

    /**
     * The latest state reported by the network callback.
     */
    var currentState: ConnectionState? = null
        set(value) {
            // Assigned before notifying, so bound views read the new value.
            field = value
            // Data-binding property id of this property
            notifyPropertyChanged(5)
        }

    /**
     * Whether the device is currently connected to a network or not.
     */
    val isConnected: Boolean
        get() = appContext.getSystemService<ConnectivityManager>()?.activeNetworkInfo?.isConnected ?: false

    /**
     * Listeners for connection state changes.
     */
    val listeners = EventBroadcaster<ConnectionState>()

    /**
     * Created on first access, which is the registration in init.
     */
    private val callbackHolder by lazy { ConnectivityCallback() }

    /**
     * Register for network callbacks.
     */
    init {
        // If the service is unavailable, no callback is registered and currentState stays null.
        appContext.getSystemService<ConnectivityManager>()?.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            callbackHolder
        )
    }

    /**
     * Records each network change in [currentState] and dispatches it to [listeners].
     */
    inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        /**
         * Each callback is synchronized, so currentState and the dispatch order follow the same
         * sequence of events.
         */
        @Synchronized
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            // Unblocking reports Connected(UNBLOCKED) and blocking reports Disconnected(BLOCKED).
            val state = if (!blocked) {
                Connected(ConnectedReason.UNBLOCKED)
            } else {
                Disconnected(DisconnectedReason.BLOCKED)
            }
            // State is stored before dispatch, so listeners reading currentState see the state
            // they receive.
            currentState = state
            listeners.dispatch(state)
        }

        /**
         * We're connected to a network.
         */
        @Synchronized
        override fun onAvailable(network: Network) {
            val state = Connected(ConnectedReason.OTHER)
            currentState = state
            listeners.dispatch(state)
        }

        /**
         * The network has disconnected.
         */
        @Synchronized
        override fun onLost(network: Network) {
            val state = Disconnected(DisconnectedReason.LOST)
            currentState = state
            listeners.dispatch(state)
        }

        /**
         * We attempted to connect, but couldn't.
         */
        @Synchronized
        override fun onUnavailable() {
            val state = Disconnected(DisconnectedReason.UNAVAILABLE)
            currentState = state
            listeners.dispatch(state)
        }
    }

}

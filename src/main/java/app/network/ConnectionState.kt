package app.network

/**
 * Connection state, a [Connected] with a [ConnectedReason] or
 * [Disconnected] with a [DisconnectedReason].
 */
sealed class ConnectionState {

    /**
     * Internal constructors mean only this module creates states; other code only receives them.
     */
    data class Connected internal constructor(val reason: ConnectedReason) : ConnectionState() {
        enum class ConnectedReason { UNBLOCKED, OTHER }
    }

    data class Disconnected internal constructor(val reason: DisconnectedReason) : ConnectionState() {
        enum class DisconnectedReason { BLOCKED, LOST, UNAVAILABLE }
    }

}

package util.events

class StateHolder<T> : MutableEventSource<T> {
    /**
     * Null until the first dispatch, so before that a new listener gets no replay.
     */
    private var value: T? = null
    private val source: MutableEventSource<T> = EventBroadcaster()

    // A new listener gets the latest event right away, if there is one.
    @Synchronized
    override fun addListener(onEvent: (T) -> Unit) {
        value?.also(onEvent)
        source.addListener(onEvent)
    }

    /**
     * Not synchronized on this, and relies on the broadcaster's own lock.
     */
    override fun removeListener(onEvent: (T) -> Unit) {
        source.removeListener(onEvent)
    }

    @Synchronized
    override fun dispatch(event: T) {
        // Stored first, so a listener added afterwards receives this event.
        value = event
        source.dispatch(event)
    }
}

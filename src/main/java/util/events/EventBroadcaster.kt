/*
 * Sends each event to every registered listener. It guards the listener set with the set's own
 * monitor, so adds, removes and dispatches never overlap.
 */
package util.events

open class EventBroadcaster<T> : MutableEventSource<T> {
    /**
     * Because this is a set, adding the same function instance twice registers it once.
     */
    val callbacks = mutableSetOf<(T) -> Unit>()

    override fun removeListener(onEvent: (T) -> Unit) {
        synchronized(callbacks) {
            callbacks.remove(onEvent)
        }
    }

    override fun addListener(onEvent: (T) -> Unit) {
        synchronized(callbacks) {
            callbacks.add(onEvent)
        }
    }

    override fun dispatch(event: T) =
        synchronized(callbacks) {
            val iterator = callbacks.iterator()
            while (iterator.hasNext()) {
                iterator.next().invoke(event)
            }
        }
}

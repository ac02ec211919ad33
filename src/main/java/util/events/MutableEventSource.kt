/*
 * Extends listener registration with dispatch, which delivers one event to listeners.
 */
package util.events

interface MutableEventSource<T> : ListenerRegistry<T> {
    fun dispatch(event: T)
}

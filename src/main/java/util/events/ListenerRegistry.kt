/*
 * Contract for adding and removing listener functions for events of type T.
 */
package util.events

interface ListenerRegistry<T> {
    fun addListener(onEvent: (T) -> Unit)

    fun removeListener(onEvent: (T) -> Unit)
}

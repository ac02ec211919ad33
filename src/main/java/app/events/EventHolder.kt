package app.events

import util.events.StateHolder

/**
 * Wraps event data.
 */
class EventHolder(val event: StateHolder<Map<String, String>>)

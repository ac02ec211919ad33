package app.util

/**
 * Custom log function.
 */
var logSink: ((Any?, String?, Throwable?) -> Unit)? = null

/**
 * Prevent log tags from exceeding 23 characters.
 *
 * Removes all aeiouy characters before clipping.
 */
internal fun getLogTag(source: Any, tag: String?): String {
    var name = source.javaClass.simpleName
    // Names of 23 characters or fewer are kept whole; longer ones lose lowercase vowels and y,
    // then are clipped.
    if (name.length > 23) {
        name = Regex("[aeiouy]*").replace(name, "")
    }
    return name.take(23)
}

internal fun Any.log(tag: String? = null, throwable: Throwable? = null) {
    // Does nothing while logSink is null.
    logSink?.invoke(this, tag, throwable)
}

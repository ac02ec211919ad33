/*
 * Substring matching over several candidates and a validity probe for percent-escape runs.
 */
package app

import java.net.URLDecoder

/**
 * True when this string contains at least one of [parts].
 */
fun String.containsAny(vararg parts: String): Boolean = parts.any { contains(it) }

/**
 * Checks a run of `%XX` escape sequences before it is decoded: the run itself is returned when it
 * can be decoded as UTF-8, and null when it is empty or not decodable, so the caller keeps the '%'.
 */
fun String.unescape(): String? {
    if (isEmpty()) {
        return null
    }
    return try {
        // Decoding only probes the run, and its text is discarded: a truncated "%4" throws and
        // gives null, while "%41" comes back unchanged.
        URLDecoder.decode(this, "UTF-8")
        this
    } catch (e: IllegalArgumentException) {
        null
    }
}

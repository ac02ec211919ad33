/*
 * Builds a MutableLink from the url and returns the first path segment of its originalUrl, or null
 * when the url is null or has no path segments.
 */
package app.module

import android.net.Uri
import app.links.KgoUrlCreator
import app.links.MutableLink

class UrlPathReader(url: String?) {

    @JvmField val parser: MutableLink? = url?.let {
        KgoUrlCreator.create(it)
    }

    fun getFirstPathSegment(): String? {
        val result = parser?.let {
            Uri.parse(it.originalUrl)
        } ?: return null

        val pathSegments = result.pathSegments
        if (pathSegments.size > 0) {
            return pathSegments[0]
        }
        return null
    }

}

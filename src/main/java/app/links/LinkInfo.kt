/*
 * Declares a read-only view of a link. It covers the link's parts, query parameters and headers,
 * flags for the kind of link, and lookups by parameter key or by type. Implementations supply
 * every value, and the nested object holds two fixed sets of type strings.
 */
package app.links

import android.net.Uri

interface LinkInfo {
    val host: String?
    val path: String?
    val internalUrl: String?
    val headers: Map<String, List<String>>
    val nativePlugin: String?
    val isNativeApp: Boolean
    val isIntent: Boolean
    val isSiteSwitch: Boolean
    val isNativePlugin: Boolean
    val isLogin: Boolean
    val isDownload: Boolean
    val isContact: Boolean
    val isExternal: Boolean
    val label: String?
    val url: String?
    val originalUri: Uri?
    val params: Map<String, List<String>>
    val originalUrl: String?
    val pathSegments: List<String>
    val type: String?
    val scheme: String?
    val absoluteUrl: String?

    val uri: Uri?

    val targetUri: Uri?

    fun getParam(key: String): String?

    fun isType(type: String): Boolean

    fun hasParam(key: String): Boolean

    object Constants {
        /**
         * JvmField exposes each set as a static field on Constants for Java callers.
         */
        @JvmField
        val EXTERNAL_ACTIONS: Set<String> = setOf(
            "external", "native_app", "native_plugin",
            "share", "email", "phone", "sms",
        )
        @JvmField
        val MODULE_TARGETS: Set<String> = setOf("none", "site", "current", "module")
    }
}

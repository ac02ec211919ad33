/*
 * Wraps a parsed link in a replaceable delegate so that callers can add query parameters to it.
 * Every read-only property and query method forwards to the current delegate, and falls back to
 * null, false or an empty collection when there is none. The parameter setters rebuild the url
 * string from the delegate's uri and parse it again through createUrl. The delegate is swapped
 * only when that parse succeeds, so a failed edit leaves the link as it was.
 */
package app.links

import android.net.Uri
import app.util.log
import app.util.logSink

/**
 * The MutableUrl class is used to support manipulation of url instances.
 * It manages an instance of a KgoUrlImpl instance and redirects internal calls and converts them to
 * KgoUrl instances.
 */
class MutableUrl(
    originalUrl: String,
    private val getAppUrl: () -> String?,
    private val getBaseUrl: () -> String?
) : MutableLink {
    
    /**
     * Null when the constructor string fails to parse. Once null it stays null, because both
     * setters need delegate.uri to build a replacement.
     */
    private var delegate: LinkInfo? = createUrl(originalUrl)
    
    override val scheme: String?
        get() = delegate?.scheme
    
    override val uri: Uri?
        get() = delegate?.uri
    
    override val originalUri: Uri?
        get() = delegate?.originalUri
    
    override val absoluteUrl: String?
        get() = delegate?.absoluteUrl
    
    override val host: String?
        get() = delegate?.host
    
    /**
     * Boolean flags read as false, never null, when there is no delegate.
     */
    override val isDownload: Boolean
        get() = delegate?.isDownload ?: false
    
    override val isNativePlugin: Boolean
        get() = delegate?.isNativePlugin ?: false
    
    override val isLogin: Boolean
        get() = delegate?.isLogin ?: false
    
    override val isExternal: Boolean
        get() = delegate?.isExternal ?: false
    
    override val path: String?
        get() = delegate?.path
    
    override val originalUrl: String?
        get() = delegate?.originalUrl
    
    override val type: String?
        get() = delegate?.type
    
    override val pathSegments: List<String>
        get() = delegate?.pathSegments ?: emptyList()
    
    override val targetUri: Uri?
        get() = delegate?.targetUri
    
    override val headers: Map<String, List<String>>
        get() = delegate?.headers ?: emptyMap()
    
    override val nativePlugin: String?
        get() = delegate?.nativePlugin
    
    override val internalUrl: String?
        get() = delegate?.internalUrl
    
    override val url: String?
        get() = delegate?.url
    
    override val isContact: Boolean
        get() = delegate?.isContact ?: false
    
    override val isNativeApp: Boolean
        get() = delegate?.isNativeApp ?: false
    
    override val label: String?
        get() = delegate?.label
    
    override val params: Map<String, List<String>>
        get() = delegate?.params ?: emptyMap()
    
    override fun isType(type: String): Boolean = delegate?.isType(type) ?: false
    
    override fun getParam(key: String): String? = delegate?.getParam(key)
    
    override val isIntent: Boolean
        get() = delegate?.isIntent ?: false
    
    override val isSiteSwitch: Boolean
        get() = delegate?.isSiteSwitch ?: false
    
    override fun hasParam(key: String): Boolean =
        delegate?.hasParam(key) ?: false
    
    /**
     * Appends rather than replaces, so earlier values for the same key are kept: "x?a=1" with
     * setParam("a", "2") becomes "x?a=1&a=2".
     */
    override fun setParam(key: String, value: String?) {
        val uri = delegate?.uri
        var newUrl: LinkInfo? = null
        val builder = uri?.buildUpon()
        if (uri != null && builder != null) {
            val newUrlString = builder.appendQueryParameter(key, value).build().toString()
            newUrl = createUrl(newUrlString)
        }
        
        // Covers both a missing uri and a failed reparse, keeping the previous delegate instead of
        // clearing it.
        if (newUrl == null) {
            log("KgoUrl was not in a valid state before attempting to add param")
            newUrl = delegate
        }
        
        delegate = newUrl
    }
    
    /**
     * Adds every value of every key on top of the existing query, in map iteration order: {"a":
     * ["1", "2"]} on "x?b=3" gives "x?b=3&a=1&a=2". A null or empty map still rebuilds and
     * reparses the same uri.
     */
    override fun setParams(value: Map<String, List<String>>?) {
        val uri = delegate?.uri
        var newUrl: LinkInfo? = null
        val builder = uri?.buildUpon()
        if (uri != null && builder != null) {
            value?.forEach { entry ->
                entry.value.forEach { value ->
                    builder.appendQueryParameter(entry.key, value)
                }
            }
            
            val newUrlString = builder.build().toString()
            newUrl = createUrl(newUrlString)
        }
        
        if (newUrl == null) {
            log("KgoUrl was not in a valid state before attempting to set params")
            newUrl = delegate
        }
        
        delegate = newUrl
    }
    
    /**
     * Catches any Throwable from construction and returns null, reporting the exception's message,
     * or a fixed text if it has none, to logSink. When logSink is unset, the failure goes
     * unreported. The app and base url suppliers are handed unchanged to each new instance.
     */
    private fun createUrl(url: String): KgoUrlImpl? {
        return try {
            KgoUrlImpl(url, getAppUrl, getBaseUrl)
        } catch (e: Throwable) {
            val message = if (e.message != null) e.message as String else "Error creating KgoUrl"
            logSink?.invoke(this, message, e)
            null
        }

    }
}

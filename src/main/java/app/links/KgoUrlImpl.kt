package app.links

import android.net.Uri
import android.net.UrlQuerySanitizer
import app.config.LoginReturn
import app.containsAny
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Both providers are called inside the constructor, so they must already return their URLs. A
 * blank string, or a URI whose scheme cannot be found, throws.
 */
class KgoUrlImpl(uriString: String, val appUrlProvider: () -> String?, val baseUrlProvider: () -> String?) : LinkInfo {
    /** The built URI. */
    private val parsedUri: Uri

    /** The URI string. */
    private val uriString = uriString

    /** The URI type. */
    private val linkType: String

    /** Query parameters without a value. */
    private val valuelessKeys: MutableList<String>

    /** Query parameters used by the app itself (`_kgourl_` and login parameters) as a [Map]. */
    private val kgoParams: MutableMap<String, MutableList<String>>

    /** Remaining query parameters as a [Map]. */
    private val plainParams: MutableMap<String, MutableList<String>>

    /** All query parameters as a [Map]. */
    private val queryParams: MutableMap<String, MutableList<String>>

    /**
     * Assigned at every `_kgourl_navigationparent` occurrence, so the last one wins, whereas the
     * parameter maps keep only the first.
     */
    var navigationParent: String? = null

    init {
        if (uriString.isNullOrBlank()) {
            throw Exception("URI is blank")
        }

        val _valuelessKeys = mutableListOf<String>()
        val _kgoParams = mutableMapOf<String, MutableList<String>>()
        val _plainParams = mutableMapOf<String, MutableList<String>>()
        val _queryParams = mutableMapOf<String, MutableList<String>>()

        var _type: String? = null
        var _uri = Uri.parse(uriString).normalizeScheme()

        // Relative URIs are resolved against the app URL
        if (_uri.isRelative) {
            // If the app URL is null or OkHttp rejects it, the URI stays relative and has no
            // scheme, and the check below throws. Resolution follows normal relative rules: "news"
            // against a base ending in "/app/" gives ".../app/news", while "/news" replaces the
            // whole path.
            appUrlProvider()?.let { appUrl ->
                var appHttpUrl = try {
                    appUrl.toHttpUrl()
                } catch (e: IllegalArgumentException) {
                    null
                }

                if (appHttpUrl != null) {
                    // resolve returns null when the result would not be an http or https URL, and
                    // _uri is then left unchanged.
                    appHttpUrl.resolve(uriString)?.let { httpUrl ->
                        _uri = Uri.parse(httpUrl.toString())
                    }
                }
            }
        }

        var scheme: String? = _uri.scheme ?: throw Exception("Unable to determine scheme for URI: $_uri")
        if (scheme == "kgo") {
            _type = _uri.host
            // kgo://web/... and kgo://api/... are forwarded to the base URL
            if (_type != null && listOf("web", "api").contains(_type)) {
                val pathSegments = _uri.pathSegments
                val uri = Uri.parse(baseUrlProvider()).buildUpon()
                pathSegments?.forEach { uri.appendPath(it) }

                _uri.encodedQuery?.let { encodedQuery ->
                    if (encodedQuery.isNotEmpty()) {
                        val sanitizer = sanitizeQuery(_uri)
                        val valuelessKeys = mutableListOf<String>()

                        // Valued pairs are re-appended through the builder, which encodes them
                        // again; keys without a value are held back and written by hand below.
                        sanitizer.parameterList.forEach { pair ->
                            if (pair.mValue == null) {
                                valuelessKeys.add(pair.mParameter)
                            } else {
                                uri.appendQueryParameter(pair.mParameter, pair.mValue)
                            }
                        }

                        if (valuelessKeys.isNotEmpty()) {
                            // Valueless keys always come first, joined by "&". For "?flag&x=1" the
                            // builder holds "x=1" and the loop yields "flag&", giving "flag&x=1".
                            // The original position of bare keys among valued ones is not kept.
                            val forwardedQuery = uri.build().encodedQuery
                            val query = buildString {
                                valuelessKeys.forEachIndexed { index, key ->
                                    append(Uri.encode(sanitizer.unescape(key)))
                                    if (index < valuelessKeys.size - 1) {
                                        append("&")
                                    } else if (!forwardedQuery.isNullOrEmpty()) {
                                        append("&")
                                    }
                                }
                            }

                            uri.encodedQuery(query.ifEmpty { null }?.let { if (!forwardedQuery.isNullOrEmpty()) "$it$forwardedQuery" else it })
                        }
                    }
                }

                scheme = uri.build().scheme
                _uri = uri.build()
            }
        }

        val hasQuery = _uri.encodedQuery?.isNotEmpty() == true
        // Opaque URIs, such as mailto: addresses, skip query parsing entirely.
        if (_uri.isHierarchical && hasQuery) {
            sanitizeQuery(_uri).parameterList?.forEach {
                if (it.mValue == null) {
                    _valuelessKeys.add(it.mParameter)
                } else {
                    // Keys that containsAny matches against `_kgologin_` or `_kgourl_` go to
                    // kgoParams, unless they also match `_kgourl_lat`; those are stored as plain.
                    if (it.mParameter.containsAny("_kgologin_", "_kgourl_") && !it.mParameter.containsAny("_kgourl_lat")) {
                        // For `_kgourl_type` and `_kgourl_navigationparent` only the first value
                        // is stored; other keys collect every distinct value.
                        if (!hasConflictingKey(_kgoParams, it.mParameter, "_kgourl_type", "_kgourl_navigationparent")) {
                            _kgoParams.addParam(it.mParameter, it.mValue)
                        }

                        // A type from the kgo host takes precedence; otherwise the first
                        // `_kgourl_type` value becomes the type.
                        if (_type == null && it.mParameter == "_kgourl_type") {
                            _type = it.mValue
                        } else if (it.mParameter == "_kgourl_navigationparent") {
                            navigationParent = it.mValue
                        }
                    } else {
                        _plainParams.addParam(it.mParameter, it.mValue)
                    }

                    // queryParams receives every valued parameter of both kinds, under the same
                    // first-value rule.
                    if (!hasConflictingKey(_queryParams, it.mParameter, "_kgourl_type", "_kgourl_navigationparent")) {
                        _queryParams.addParam(it.mParameter, it.mValue)
                    }
                }
            }
        }

        if (_type == null) {
            val destination = when (scheme) {
                "webcal" -> Destination.SimpleDestination("webcal")
                "sms" -> Destination.SimpleDestination("sms")
                "mailto",
                "email" -> Destination.SimpleDestination("email")
                "tel",
                "phone" -> Destination.SimpleDestination("phone")
                else -> null
            } ?: run {
                val baseUri = baseUrlProvider()?.let { _base -> Uri.parse(_base) }
                // The URI is typed "web" when its host equals the base host and each base path
                // segment equals the URI segment at the same index. Indexes past the URI's last
                // segment count as matches, so base [a, b] against URI [a] passes, while URI [c]
                // fails.
                if (_uri.isHierarchical && baseUri?.host == _uri.host && _uri.pathSegments?.let { segments -> baseUri?.pathSegments?.withIndex()?.all { it.index > segments.lastIndex || segments[it.index] == it.value } } == true) {
                    Destination.SimpleDestination("web")
                } else {
                    // Any parse failure, including a null app URL, counts as not connected.
                    val isConnectedApp = try {
                        Uri.parse(appUrlProvider()).host == _uri.host
                    } catch (e: Throwable) {
                        false
                    }

                    // Only a first path segment of "_current" on the app host yields a range. The
                    // range spans the first "/_current" in the string: start..start+8 inclusive,
                    // nine characters.
                    val pathRange = if (isConnectedApp) {
                        _uri.pathSegments?.firstOrNull()?.let { segment ->
                            if (segment == "_current") {
                                val uri = _uri.toString()
                                val start = uri.indexOf("/$segment")

                                start..if ((_uri.pathSegments?.size ?: 0) > 1) {
                                    start + segment.lastIndex + 1
                                } else {
                                    start + segment.lastIndex + 1
                                }
                            } else null
                        }
                    } else null

                    if (pathRange != null) {
                        val basePath = try {
                            Uri.parse(baseUrlProvider()).path
                        } catch (e: Throwable) {
                            null
                        }

                        Destination.PathDestination("web", pathRange, basePath)
                    } else Destination.SimpleDestination("external")
                }
            }

            _type = destination.type
            if (destination is Destination.PathDestination) {
                try {
                    // replaceRange with an IntRange is inclusive, so "/_current/news" with base
                    // path "/site" becomes "/site/news". A null base path changes nothing, and any
                    // failure is logged, leaving "/_current" in place.
                    destination.path?.let { path ->
                        _uri = Uri.parse(_uri.toString().replaceRange(destination.pathRange, path).toString())
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        // The final type is added to both maps, so headers and params always carry it. If a query
        // value differs from a kgo-host type, both values are kept, and getParam returns the
        // host's because it is last.
        _kgoParams.addParam("_kgourl_type", _type!!)
        _queryParams.addParam("_kgourl_type", _type!!)

        parsedUri = _uri
        linkType = _type!!
        kgoParams = _kgoParams
        plainParams = _plainParams
        valuelessKeys = _valuelessKeys
        queryParams = _queryParams
    }

    /**
     * Returns true only when testKey is one of keys and that key already has an entry, which
     * limits those keys to their first value.
     */
    private fun hasConflictingKey(params: Map<String, MutableList<String>>, testKey: String, vararg keys: String): Boolean {
        return keys.any { key -> testKey == key && params.containsKey(key) }
    }

    private sealed class Destination(val type: String) {
        class SimpleDestination(type: String) : Destination(type)
        class PathDestination(type: String, val pathRange: IntRange, val path: String?) : Destination(type)
    }

    /**
     * Keeps distinct values per key in insertion order; a repeated value is dropped.
     */
    private fun MutableMap<String, MutableList<String>>.addParam(key: String, value: String) {
        val params = getOrPut(key) { mutableListOf() }
        if (!params.contains(value)) {
            params.add(value)
        }
    }

    /**
     * Accepts any parameter name and any value without NUL characters. Callers treat entries with
     * a null value as valueless keys.
     */
    private fun sanitizeQuery(uri: Uri): UrlQuerySanitizer {
        return QueryParser().apply {
            allowUnregisteredParamaters = true
            unregisteredParameterValueSanitizer = UrlQuerySanitizer.getAllButNulLegal()
            uri.encodedQuery?.let { parseQuery(it) }
        }
    }

    /**
     * Hierarchical URIs get their query replaced by exactly the given map; opaque URIs keep their
     * own query.
     */
    private fun rebuildUri(uri: Uri, params: Map<String, Iterable<String>>): Uri {
        val uri = uri.normalizeScheme().buildUpon().apply {
            if (!uri.isOpaque) {
                clearQuery()
                params.forEach { (k, v) ->
                    v.forEach {
                        appendQueryParameter(k, it)
                    }
                }
            }
        }

        // Parameters without a value are prepended to the query
        if (valuelessKeys.isNotEmpty()) {
            // Valueless keys are prepended the same way as in init, so every rebuilt URI carries
            // them whichever map is used.
            val base = uri.build().encodedQuery
            val query = buildString {
                valuelessKeys.forEachIndexed { index, key ->
                    append(Uri.encode(QueryParser().unescape(key)))
                    if (index < valuelessKeys.size - 1) {
                        append("&")
                    } else if (!base.isNullOrEmpty()) {
                        append("&")
                    }
                }
            }

            uri.encodedQuery(query.ifEmpty { null }?.let { if (!base.isNullOrEmpty()) "$it$base" else it })
        }

        // The URI is normalized again after building. uri, targetUri and originalUri each call
        // this method, so repeated reads create new Uri objects.
        return uri.build().normalizeScheme()
    }

    ///
    /// ----------------------------------------------------------------------------------------------
    ///     Interface Functions
    /// ----------------------------------------------------------------------------------------------
    ///
    /** @inheritDoc */
    override val absoluteUrl: String?
        get() = uri.toString()

    /** @inheritDoc */
    override val scheme: String?
        get() = parsedUri.scheme

    /** @inheritDoc */
    override val originalUrl: String?
        get() = uriString

    /** @inheritDoc */
    override val pathSegments: List<String>
        get() = uri.pathSegments ?: emptyList()

    /** @inheritDoc */
    override val nativePlugin: String?
        get() = kgoParams["_kgourl_nativeplugin"]?.lastOrNull()

    /** @inheritDoc */
    override val type: String?
        get() = linkType

    /** @inheritDoc */
    override val path: String?
        get() = uri.path

    /** @inheritDoc */
    override val host: String?
        get() = uri.host

    /** @inheritDoc */
    override val label: String?
        get() = navigationParent

    /** @inheritDoc */
    override val params: Map<String, List<String>>
        get() = queryParams

    /** @inheritDoc */
    override val headers: Map<String, List<String>>
        get() = kgoParams

    /** @inheritDoc */
    override val url: String
        get() = originalUri.toString()

    /** @inheritDoc */
    override val internalUrl: String?
        get() = targetUri.toString()

    /** @inheritDoc */
    override val uri: Uri
        get() = rebuildUri(parsedUri, queryParams)

    /** @inheritDoc */
    override val isExternal: Boolean
        get() = linkType == "external"

    /** @inheritDoc */
    override val isContact: Boolean
        get() = listOf("phone", "email", "sms").contains(linkType)

    /** @inheritDoc */
    override val isLogin: Boolean
        get() = uriString.containsAny(LoginReturn.LOGIN_RETURN_URL) || hasParam("_kgologin_action")

    /** @inheritDoc */
    override val isNativeApp: Boolean
        get() = linkType == "native_app"

    /** @inheritDoc */
    override val isDownload: Boolean
        get() = hasParam("_kgourl_download")

    /** @inheritDoc */
    override val isSiteSwitch: Boolean
        get() = kgoParams["_kgourl_siteswitch"].isNullOrEmpty().not()
                && (isType("app") || isType("site"))

    /** @inheritDoc */
    override val isIntent: Boolean
        get() = Uri.parse(absoluteUrl).run { scheme == "intent" }

    /** @inheritDoc */
    override val isNativePlugin: Boolean
        get() = kgoParams.containsKey("_kgourl_nativeplugin")

    /** @inheritDoc */
    override fun isType(type: String): Boolean {
        return linkType == type
    }

    /** @inheritDoc */
    override fun hasParam(key: String): Boolean {
        // Also returns true for keys written without a value, which never appear in queryParams.
        return queryParams.containsKey(key) || valuelessKeys.contains(key)
    }

    /**
     * Returns the last value of the given query parameter name.
     *
     * @param key query parameter name.
     * @return the query parameter value.
     */
    override fun getParam(key: String): String? {
        // Returns null for valueless keys even though hasParam reports them; among several
        // distinct values, the last one added wins.
        return queryParams[key]?.lastOrNull()
    }

    /** @inheritDoc */
    override val targetUri: Uri
        get() = rebuildUri(parsedUri, kgoParams)

    /** @inheritDoc */
    override val originalUri: Uri
        get() = if (linkType in LinkInfo.Constants.EXTERNAL_ACTIONS) {
            // For types in EXTERNAL_ACTIONS the app's own parameters, including `_kgourl_type`,
            // are dropped, leaving plain ones plus the valueless keys.
            rebuildUri(parsedUri, plainParams)
        } else rebuildUri(parsedUri, queryParams)
}

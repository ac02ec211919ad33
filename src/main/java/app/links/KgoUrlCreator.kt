/*
 * Holds two URL providers that init sets once and turns strings or incoming Intents into
 * MutableLink objects that carry both providers. init must run first, because create and
 * fromIntent call checkInitialized, which throws until both providers are assigned. fromIntent
 * delegates to create and then marks the result as internal.
 */
package app.links

import android.content.Intent

object KgoUrlCreator {

    /**
     * Stored as functions rather than their current results, and handed on unchanged to each
     * created link.
     */
    lateinit var getAppUrl: () -> String?

    lateinit var getBaseUrl: () -> String?

    /** True once both providers have been assigned by [init]. */
    @JvmStatic
    val initialized: Boolean
        get() = this::getAppUrl.isInitialized && this::getBaseUrl.isInitialized

    /** Called once by the application class, before any link is created. */
    @JvmStatic
    fun init(appUrl: () -> String?, baseUrl: () -> String?) {
        getAppUrl = appUrl
        getBaseUrl = baseUrl
    }

    ///
    /// ----------------------------------------------------------------------------------------------
    ///     Static Functions
    /// ----------------------------------------------------------------------------------------------
    ///
    @JvmStatic
    fun fromIntent(intent: Intent): MutableLink? {
        checkInitialized()

        // An Intent without an action or data yields null.
        return if (intent.action != null && intent.data != null) {
            create(intent.data.toString())?.apply {
                (this as MutableUrl).also {
                    if (!it.hasParam("_kgourl_type")) {
                        it.setParam("_kgourl_type", "internal")
                    }

                    // The navigation parent becomes "internal" when its last value is absent,
                    // empty or "current"; an existing type is never overwritten.
                    if (it.headers["_kgourl_navigationparent"]?.lastOrNull().let { it.isNullOrEmpty() || it == "current" }) {
                        it.setParam("_kgourl_navigationparent", "internal")
                    }
                }
            }
        } else null
    }

    @JvmStatic
    fun create(uri: String?): MutableLink? {
        checkInitialized()

        return uri?.let { MutableUrl(it, getAppUrl, getBaseUrl) }
    }

    private fun checkInitialized() {
        if (!initialized) {
            throw Exception("KgoUrlCreator.init() must be called before calling create()")
        }
    }
}

package app.login

import app.CoroutineUtils
import app.config.AppPrefs
import app.links.KgoUrlCreator
import app.links.MutableUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Waits for all [ExplicitLogoutCommand.signOutAuthority] calls to finish and returns the URL
 * to navigate to after signing out, or `null` when neither a return URL nor a root server is available.
 */
internal suspend fun CoroutineScope.resolveSignOutUrl(
    authorities: List<String>,
    command: ExplicitLogoutCommand,
    returnUrls: MutableMap<String, String>,
): MutableUrl? {
    // All sign-outs run concurrently; awaitAll waits for every one and rethrows the first failure,
    // so the map is complete when read.
    authorities.map { authority ->
        async {
            command.signOutAuthority(authority, returnUrls)
        }
    }.awaitAll()

    // Scan the authorities in reverse order and use the first one that has an entry in the map.
    val navUrl = authorities.asReversed().firstOrNull { returnUrls.containsKey(it) }
        ?.let { returnUrls[it] }
        ?: run {
            // No return URL: wait until idle before falling back to the root server.
            CoroutineUtils.waitIdle()
            null
        }

    // An authority mapped to null also lands here, falling back to the root server.
    val url = navUrl ?: AppPrefs.rootServer
    // Checked even when url is null, so this throws before a null could be returned.
    if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
        throw Exception("KgoUrlCreator.init() must be called before calling create()")
    }
    return url?.let {
        val appUrl = KgoUrlCreator.getAppUrl!!
        val baseUrl = KgoUrlCreator.getBaseUrl!!
        MutableUrl(it, appUrl, baseUrl)
    }
}

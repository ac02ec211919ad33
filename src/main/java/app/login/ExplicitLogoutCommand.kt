/*
 * Signs the user out of several authorities at once by requesting each one's stored logout
 * endpoint in parallel and gathering the returned logout urls, keyed by authority. fetchLogoutUrl
 * wraps the OkHttp callback in a coroutine, persists the downloaded login result and extracts its
 * logout url. signOutAuthority catches every error, so one failing authority only leaves its entry
 * out of the map. signOut then turns the first collected url into a link and navigates to it.
 * signOutAll passes a ModuleActivity to signOut and handles any other activity by running the same
 * parallel requests without navigating.
 */
package app.login

import android.app.Activity
import android.util.Log
import app.CoroutineUtils
import app.auth.CacheChecker
import app.fragment.ModuleNavigator
import app.links.KgoUrlCreator
import app.links.MutableLink
import app.links.MutableUrl
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import welbemex.kurogo.activity.ModuleActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Signs out from the given auth authorities at user's request.
 */
class ExplicitLogoutCommand {
    suspend fun signOutAll(
        activity: Activity,
        authorities: List<String>
    ) {
        if (activity is ModuleActivity) {
            signOut(activity, authorities)
        } else {
            // Filled concurrently by the async tasks below; an authority gets an entry only when
            // its request succeeded and produced a logout url.
            val returnUrls: MutableMap<String, String> = mutableMapOf()
            coroutineScope {
                authorities
                    .map { authority -> async { signOutAuthority(authority, returnUrls) } }
                    .awaitAll()
                returnUrls.values.firstOrNull()?.let { KgoUrlCreator.create(it) }
            }
        }
    }

    /**
     * Signs out from the given auth authorities at user's request.
     *
     * @param authorities List of authorities to sign out from
     */
    suspend fun signOut(activity: ModuleActivity, authorities: List<String>) {
        val returnUrls: MutableMap<String, String> = mutableMapOf()
        coroutineScope {
            // One async task per authority, and awaitAll waits for every task before a url is
            // picked.
            authorities
                .map { authority -> async { signOutAuthority(authority, returnUrls) } }
                .awaitAll()
            // mutableMapOf keeps insertion order, so the first value belongs to whichever
            // authority finished first; for example, with authorities a and b, if b completes
            // first then b's url is the one used.
            returnUrls.values.firstOrNull()?.let { KgoUrlCreator.create(it) }
        }?.let { ModuleNavigator.navigate(activity, it) }
    }

    /**
     * Perform a sign out for a specific `authority`.
     */
    internal suspend fun signOutAuthority(authority: String, results: MutableMap<String, String>) {
        // Catching here stops a failing authority from cancelling the sibling tasks in the shared
        // coroutineScope.
        try {
            val logoutUrl = fetchLogoutUrl(authority)

            logoutUrl?.let { results[authority] = it }
        } catch (throwable: Throwable) { // handle failure
            Log.e("ExplicitLogoutCommand", "Error signing out from authority ${authority}", throwable)
        }
    }

    /**
     * Downloads the login result for `authority`, persists it and extracts its logout url.
     */
    private suspend fun fetchLogoutUrl(authority: String): String? = suspendCoroutine { continuation ->
        // the logout API URL stored with the last login result
        val logoutToken = if (!LoginResultDataPersistorImpl.initialized) {
            // Throwing inside the suspendCoroutine block surfaces as an exception from
            // fetchLogoutUrl, and signOutAuthority then catches it.
            throw Exception("Call init() first to initialize this object with dependencies")
        } else {
            LoginResultDataPersistorImpl.getGlobalPreferences()
        }.getString(LoginResultDataPersistorImpl.logoutTokenKey(authority), null)

        // Stays null when no token was stored for the authority, which leads to the exception in
        // the else branch below.
        val endPoint = logoutToken
            ?.let {
                if (!KgoUrlCreator.initialized) {
                    throw Exception("KgoUrlCreator.init() must be called before calling create()")
                }
                MutableUrl(it, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl)
            }
            ?.url

        if (endPoint != null) {
            CacheChecker.fetch(endPoint, object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response; an unsuccessful status gives a null body and
                    // therefore the "No response body" failure.
                    val body: String? = response.use {
                        if (response.isSuccessful) response.body?.string() else null
                    }

                    if (body != null) {
                        val result = LoginResult(body)
                        // The continuation resumes inside the persist callback, so the logout url
                        // is returned only once that callback runs.
                        LoginResultDataPersistorImpl.persistResult(result) {
                            val logoutUrl = result.body
                                ?.let { CoroutineUtils.extractLogoutUrl(it) }
                            continuation.resume(logoutUrl)
                        }
                    } else {
                        continuation.resumeWithException(Exception("No response body"))
                    }
                }
            })
        } else {
            continuation.resumeWithException(Exception("Error getting logout API URL for authority $authority"))
        }
    }
}

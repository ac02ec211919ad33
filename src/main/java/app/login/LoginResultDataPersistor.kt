package app.login

import android.content.SharedPreferences
import androidx.core.content.edit
import app.cookies.CookieManagerCookieJarAdapter
import app.lock.AppLockRepository
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Persists the logout token and user attributes of a login result, updates the AppLockRepository,
 * and (optionally) clears session data.
 * */
object LoginResultDataPersistorImpl : LoginState {
    // Object initialization
    internal var initialized = false
    /**
     * These must be assigned and initialized set true before persistResult; an unset lateinit
     * throws when read.
     */
    internal lateinit var coroutineScope: CoroutineScope
    internal lateinit var getGlobalPreferences: () -> SharedPreferences
    internal lateinit var getAppLockRepository: () -> AppLockRepository

    /**
     * Gives the object its dependencies; the app lock repository must be the app's single one.
     */
    @JvmStatic
    fun init(
        coroutineScope: CoroutineScope,
        getGlobalPreferences: () -> SharedPreferences,
        getAppLockRepository: () -> AppLockRepository,
    ) {
        this.coroutineScope = coroutineScope
        this.getGlobalPreferences = getGlobalPreferences
        this.getAppLockRepository = getAppLockRepository
        initialized = true
    }

    internal fun logoutTokenKey(server: String) = "logout-token-$server"
    private fun userAttributesKey(server: String) = "user-attributes-$server"

    fun persistResult(
        loginResult: LoginResult,
        onUpdateComplete: () -> Unit,
    ) {
        if (!initialized) throw Exception("Call init() first to initialize this object with dependencies")
        val server = loginResult.authority
        // Any other action leaves the stored logout token unchanged.
        when (loginResult.action) {
            "login" -> getGlobalPreferences.invoke().edit {
                putString(logoutTokenKey(server), loginResult.token)
            }
            "logout" -> getGlobalPreferences.invoke().edit {
                remove(logoutTokenKey(server))
            }
        }
        // Treat a zero or negative timeout as no timeout.
        val timeout = loginResult.timeoutSeconds?.takeIf { it > 0 }
        // A null, zero or negative timeoutSeconds (e.g. 0) takes the authority and its timeout out of
        // the app lock.
        if (timeout != null) {
            getAppLockRepository.invoke().saveSession(server, timeout)
        } else {
            getAppLockRepository.invoke().removeAuthority(server)
        }

        // Persist user attributes from the login result (store a minimal JSON under a per-server key)
        if (server != null) {
            val attrs = loginResult.attributes
            // Attributes are replaced whole on login; logout, other actions or absent attributes
            // remove them.
            if (loginResult.action == "login" && attrs != null) {
                val jsonObj = JSONObject()
                for ((k, v) in attrs) {
                    // org.json leaves out a key whose value is null.
                    jsonObj.put(k, v)
                }
                getGlobalPreferences.invoke().edit {
                    putString(userAttributesKey(server), jsonObj.toString())
                }
            } else {
                // For other actions (or if no attributes present) clear stored attributes for the server
                getGlobalPreferences.invoke().edit {
                    remove(userAttributesKey(server))
                }
            }
        }

        // Optionally clear session data before reporting completion
        val flags = loginResult.flags
        if (flags?.contains("clearSessionData") == true) {
            // onUpdateComplete then runs later, after the session cookies are cleared and
            // persistResult has returned; otherwise it runs before returning.
            CookieManagerCookieJarAdapter.clearSession { onUpdateComplete() }
        } else {
            onUpdateComplete()
        }
    }
}

/*
 * Stores a set of authority strings and a timeout in seconds for each authority in
 * SharedPreferences, and exposes a lock state derived from that set. The lock state is computed
 * once at construction and is recomputed only when lock() is called. saveSession and
 * removeAuthority change the stored data but leave the current state unchanged, while unlock()
 * forces an unlocked result. getTimeoutMillis returns the smallest positive stored timeout,
 * converted to milliseconds.
 */
package app.lock

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.databinding.BaseObservable
import ui.binding.ObservableProperty

class AppLockRepository2(
    private val getSharedPreferences: () -> SharedPreferences
) : BaseObservable(), AppLockRepository {

    /**
     * The initial value is computed from stored data at construction, so getSharedPreferences must
     * already work when the object is built.
     */
    private val currentResultDelegate = ObservableProperty(4, computeResult(), null)

    @get:Synchronized
    @set:Synchronized
    var currentAppLockResult: AppLockRepository.AppLockResult by currentResultDelegate

    override fun getLockState(): AppLockRepository.AppLockResult = currentAppLockResult

    override fun getTimeoutMillis(): Long? {
        val timeoutsSeconds = getKgoAuthorities()
            .map { timeoutKey(it) }
            .mapNotNull {
                // A missing key reads as the default 0 and is dropped along with any stored 0, so
                // unset timeouts never win the minimum.
                getSharedPreferences().getLong(it, 0).takeIf { it > 0 }
            }
        // Example: stored timeouts of 300 and 60 give 60000; if no timeout is positive, the list
        // is empty and null is returned.
        return timeoutsSeconds.minOrNull()?.times(1000)
    }

    override fun saveSession(kgoAuthority: String, timeoutSeconds: Long) {
        getSharedPreferences().edit {
            // The timeout and the updated authority set are written in the same edit block and
            // applied together when it ends.
            putLong(timeoutKey(kgoAuthority), timeoutSeconds)
            // adds the authority to the stored set
            putStringSet(APP_LOCK_AUTHORITIES, getKgoAuthorities().apply {
                add(kgoAuthority)
            })
        }
    }

    override fun lock() {
        // The result is locked only when at least one authority is stored, so after the last
        // authority is removed, this yields unlocked.
        currentAppLockResult = computeResult()
    }

    override fun removeAuthority(kgoAuthority: String) {
        // removes the timeout
        getSharedPreferences().edit {
            remove(timeoutKey(kgoAuthority))
            // takes the authority out of the stored set
            putStringSet(APP_LOCK_AUTHORITIES, getKgoAuthorities().apply {
                remove(kgoAuthority)
            })
        }
    }

    /**
     * Sets the current lock state to unlocked.
     */
    @Synchronized
    override fun unlock() {
        currentAppLockResult = AppLockRepository.AppLockResult(false)
    }

    /**
     * Computes the app lock result.
     *
     * @return the computed result
     */
    private fun computeResult(): AppLockRepository.AppLockResult = getKgoAuthorities()
        .let { kgoAuthorities ->
            AppLockRepository.AppLockResult(kgoAuthorities.isNotEmpty(), kgoAuthorities.toList())
        }

    // a copy: the set returned by SharedPreferences must not be modified
    private fun getKgoAuthorities(): MutableSet<String> = getSharedPreferences()
        .getStringSet(APP_LOCK_AUTHORITIES, null)?.toMutableSet() ?: mutableSetOf()

    /**
     * Example: the authority "x" maps to the key "app-lock-timeout-x".
     */
    private fun timeoutKey(kgoAuthority: String) = String.format(APP_LOCK_TIMEOUT, kgoAuthority)

    companion object {
        private const val APP_LOCK_AUTHORITIES = "app-lock-kgoAuthorities"
        private const val APP_LOCK_TIMEOUT = "app-lock-timeout-%s"
    }
}

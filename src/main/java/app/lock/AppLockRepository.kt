/*
 * Observable store of the app's lock state, its timeout and per-authority sessions, with lock
 * results naming affected authorities.
 */
package app.lock

import androidx.databinding.Observable

interface AppLockRepository : Observable {

  fun lock()

  fun unlock()

  fun getLockState(): AppLockResult

  fun getTimeoutMillis(): Long?

  fun removeAuthority(kgoAuthority: String)

  fun saveSession(kgoAuthority: String, timeoutSeconds: Long)

  data class AppLockResult(
    val isLocked: Boolean,
    val kgoAuthorities: List<String> = emptyList(),
  )
}

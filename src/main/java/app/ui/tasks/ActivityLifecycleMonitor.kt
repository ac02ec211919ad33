/*
 * Turns activity lifecycle callbacks into two observable values and a suspending way to wait for
 * an activity. Started and stopped calls keep a count, and a count above zero is the foreground
 * state. Resumed and destroyed calls set and clear the current activity. waiting and
 * currentActivity are read and changed under the lock on waiting. A caller of getActivity
 * therefore either sees an activity or is queued before the next resume hands it one.
 */
package app.ui.tasks

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.BaseObservable
import androidx.databinding.Observable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Tracks the app's activities. Registered by KurogoApplication as the activity lifecycle
 * callbacks. Property 1 is the foreground state (at least one started activity), property 3 the
 * current activity (the last resumed one; cleared only when it is destroyed). Each is notified
 * only when its value really changes.
 */
class ActivityLifecycleMonitor : BaseObservable(), Application.ActivityLifecycleCallbacks {

    /**
     * The number of activities started but not yet stopped; it never drops below zero.
     */
    private var startedCount = 0

    /**
     * Callers waiting in [getActivity] for an activity to be resumed.
     */
    private val waiting = mutableListOf<Continuation<AppCompatActivity>>()

    var isInForeground: Boolean = false
        private set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(1)
            }
        }

    var currentActivity: AppCompatActivity? = null
        private set(value) {
            // Compared by identity, so resuming the same activity again fires no change.
            if (field !== value) {
                field = value
                notifyPropertyChanged(3)
            }
        }

    fun addListener(callback: Observable.OnPropertyChangedCallback) =
        addOnPropertyChangedCallback(callback)

    /**
     * The current activity; suspends until one is resumed when there is none yet.
     */
    suspend fun getActivity(): AppCompatActivity {
        synchronized(waiting) {
            // Returns at once, without suspending, when an activity is already set.
            currentActivity?.let { return it }
        }
        return suspendCancellableCoroutine { continuation ->
            val ready = synchronized(waiting) {
                val activity = currentActivity
                if (activity == null) {
                    waiting.add(continuation)
                }
                activity
            }
            if (ready != null) {
                // Resumed outside the lock, so the caller's code does not run while the lock is
                // held.
                continuation.resume(ready)
            }
            // A cancelled waiter is taken off the list so that a later resume does not resume it.
            continuation.invokeOnCancellation {
                synchronized(waiting) { waiting.remove(continuation) }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        isInForeground = true
    }

    override fun onActivityResumed(activity: Activity) {
        // Only AppCompatActivity instances become current; any other activity leaves the current
        // one unchanged.
        val resumed = activity as? AppCompatActivity ?: return
        val toResume = synchronized(waiting) {
            currentActivity = resumed
            // The list is copied and cleared under the lock and resumed outside it, so each waiter
            // is resumed exactly once.
            waiting.toList().also { waiting.clear() }
        }
        toResume.forEach { it.resume(resumed) }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Covers a stop with no matching start, such as one for an activity started before
        // registration: the count stays at 0 instead of going negative.
        if (startedCount > 0) {
            startedCount--
        }
        isInForeground = startedCount > 0
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(waiting) {
            // Only the current activity is cleared. Destroying another one, for example an
            // activity behind it, leaves the current activity as it is.
            if (currentActivity === activity) {
                currentActivity = null
            }
        }
    }
}

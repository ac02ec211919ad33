/*
 * Locks the app after it has stayed in the background for the repository's timeout. A change to
 * the background schedules a LockTask on a Timer that is created lazily, and a change to the
 * foreground cancels that task.
 */
package app.lock

import androidx.databinding.Observable
import app.ui.tasks.ActivityLifecycleMonitor
import java.util.Timer
import java.util.TimerTask

class AutoLockScheduler(
        activityLifecycleMonitor: ActivityLifecycleMonitor,
        val appLockRepository: AppLockRepository
) {

  private val timerLazy = lazy { Timer() }
  private var timerTask: TimerTask? = null

  init {
    activityLifecycleMonitor.addListener(object : Observable.OnPropertyChangedCallback() {
      override fun onPropertyChanged(sender: Observable?, propertyId: Int) {

        when (propertyId) {

          // data-binding property id of the monitor's foreground state
          1 -> {
            if (activityLifecycleMonitor.isInForeground) {
              cancelTimer()
            } else {
              synchronized(this@AutoLockScheduler) {
                // A null timeout schedules nothing, so this background period never triggers an
                // auto-lock.
                appLockRepository.getTimeoutMillis()?.let { timeoutMillis ->
                  LockTask(this@AutoLockScheduler).let {
                    timerTask = it
                    timerLazy.value.schedule(it, timeoutMillis)
                  }
                }
              }
            }
          }

          else -> {
          }
        }
      }
    })
  }

  /**
   * Shares this monitor with the scheduling block and with LockTask, so cancelling cannot
   * interleave with scheduling or with a lock in progress.
   */
  @Synchronized
  fun cancelTimer() {
    timerTask?.run {
      cancel()
    }
    timerTask = null
  }
}

/*
 * Locks the repository when due, then clears the scheduler's task, both under the scheduler's
 * monitor.
 */
package app.lock

import java.util.TimerTask

class LockTask(
  private val scheduler: AutoLockScheduler
) : TimerTask() {

  override fun run() {
    synchronized(scheduler) {
      scheduler.appLockRepository.lock()
      scheduler.cancelTimer()
    }
  }
}

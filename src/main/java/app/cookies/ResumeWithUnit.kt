/*
 * Wraps a continuation as a no-argument callback that resumes it with Unit.
 */
package app.cookies

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeWithUnit(
    val continuation: Continuation<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        continuation.resume(Unit)
    }
}

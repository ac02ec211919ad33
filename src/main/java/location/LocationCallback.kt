/*
 * Resumes a waiting coroutine with the first location delivered. The isActive check skips
 * locations that arrive after the coroutine has been resumed or cancelled.
 */
package location

import android.location.Location
import com.google.android.gms.location.LocationListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class LocationCallback(
    val continuation: CancellableContinuation<Location>,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        if (continuation.isActive) {
            continuation.resume(location)
        }
    }
}

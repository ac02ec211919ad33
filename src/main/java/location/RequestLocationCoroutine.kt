package location

import android.content.Context
import android.location.Location
import kotlinx.coroutines.withTimeoutOrNull

suspend fun requestLocationCoroutine(
    f: (Location?) -> Unit,
    context: Context,
    timeout: Long,
) {
    // f gets null if timeout milliseconds pass first, and at once when timeout is zero or
    // negative.
    f.invoke(withTimeoutOrNull(timeout) { waitForLocationCoroutine(context) })
}

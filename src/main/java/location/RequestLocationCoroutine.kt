package location

import android.content.Context
import android.location.Location
import kotlinx.coroutines.withTimeoutOrNull

suspend fun requestLocationCoroutine(
    onLocation: (Location?) -> Unit,
    context: Context,
    timeout: Long,
) {
    // onLocation gets null if timeout milliseconds pass first, and at once when timeout is zero or
    // negative.
    onLocation.invoke(withTimeoutOrNull(timeout) { waitForLocationCoroutine(context) })
}

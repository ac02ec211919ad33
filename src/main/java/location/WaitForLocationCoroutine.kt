/*
 * Suspends the caller until LocationTracker hands a location to a LocationCallback, then returns
 * that location.
 */
package location

import android.content.Context
import android.location.Location
import app.location.theme.LocationTracker
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun waitForLocationCoroutine(context: Context): Location =
    suspendCancellableCoroutine { continuation ->
        LocationTracker.getInstance().requestLocation(context, LocationCallback(continuation))
    }

package app.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Looper
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.links.MutableLink
import app.location.theme.SiteTheme
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Holds image-related state as LiveData.
 */
object ImageStateHolder {
    /**
     * The current [SiteTheme].
     */
    val stateLiveData = MutableLiveData<SiteTheme?>()

    /**
     * Visibility flag; a source of [bitmapMediator] and [flagMediator].
     */
    val visibleLiveData = MutableLiveData<Boolean?>(false)

    /**
     * The current link, observed by [UriRequestObserver].
     */
    val urlLiveData = MutableLiveData<MutableLink?>().apply {
        // Observed forever and never removed; the observer lives as long as this object.
        observeForever(UriRequestObserver.INSTANCE)
    }

    /**
     * Bitmap delivered to [bitmapTarget]; a source of [bitmapMediator].
     */
    val bitmapLiveData = MutableLiveData<Bitmap>()

    /**
     * Combines [bitmapLiveData] and [visibleLiveData].
     */
    val bitmapMediator = MediatorLiveData<Bitmap>().apply {
        // Both sources write into the same mediator.
        addSource(bitmapLiveData, BitmapObserver(this))
        addSource(visibleLiveData, SiteHomeBitmapObserver(this))
    }

    /**
     * Derived from [visibleLiveData].
     */
    val flagMediator = MediatorLiveData<Boolean?>().apply {
        addSource(visibleLiveData, EnabledObserver(this))
    }

    /**
     * A Picasso target that publishes loaded bitmaps to [bitmapLiveData].
     */
    private class BitmapTarget : Target {
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        /**
         * A failed load leaves the previous bitmap in place.
         */
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            bitmapLiveData.value = bitmap
        }
    }

    /**
     * Picasso holds targets weakly, so this field keeps the target alive until the load finishes.
     */
    val bitmapTarget: Target = BitmapTarget()

    /**
     * Publishes the current [SiteTheme]; callable from any thread.
     */
    fun pingImageState(theme: SiteTheme?) {
        publish(stateLiveData, theme)
    }

    /**
     * Publishes the navbar image link, which [UriRequestObserver] then loads; callable from any
     * thread.
     */
    fun setUrl(link: MutableLink?) {
        publish(urlLiveData, link)
    }

    private fun <T> publish(liveData: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.value = value
        } else {
            liveData.postValue(value)
        }
    }
}

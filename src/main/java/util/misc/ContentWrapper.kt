package util.misc

import androidx.databinding.Observable

class ContentWrapper(
    val content: Function2<Observable, Int, Unit>,
) : Observable.OnPropertyChangedCallback() {
    /**
     * Forwards each sender and propertyId pair to content unchanged.
     */
    override fun onPropertyChanged(
        sender: Observable,
        propertyId: Int,
    ) {
        content.invoke(sender, propertyId)
    }
}

package util.misc

import androidx.databinding.Observable

class ContentWrapper(
    val onChanged: Function2<Observable, Int, Unit>,
) : Observable.OnPropertyChangedCallback() {
    /**
     * Forwards each sender and propertyId pair to onChanged unchanged.
     */
    override fun onPropertyChanged(
        sender: Observable,
        propertyId: Int,
    ) {
        onChanged.invoke(sender, propertyId)
    }
}

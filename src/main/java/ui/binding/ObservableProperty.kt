/*
 * Property delegate for a data-binding observable. A write that changes the value stores it,
 * notifies propertyId, and then passes the old and new pair to onChange.
 */
package ui.binding

import androidx.databinding.BaseObservable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ObservableProperty<P>(
    val propertyId: Int,
    private var value: P,
    val onChange: ((Pair<P, P>) -> Unit)?,
) : ReadWriteProperty<BaseObservable, P> {
    override fun setValue(
        thisRef: BaseObservable,
        property: KProperty<*>,
        value: P,
    ) {
        // Values are compared with equals, so setting 3 over 3 skips both the notification and
        // onChange.
        if (this.value != value) {
            val it = Pair(this.value, value)
            this.value = value
            thisRef.notifyPropertyChanged(propertyId)
            if (onChange != null) {
                onChange.invoke(it)
            }
        }
    }

    override fun getValue(
        thisRef: BaseObservable,
        property: KProperty<*>,
    ): P = value
}

package app.registration

import android.content.SharedPreferences
import androidx.databinding.BaseObservable
import ui.binding.ObservableProperty

/**
 * Clock and request action are passed in as functions, so callers decide both.
 */
class RegistrationState(
    val sharedPreferences: SharedPreferences,
    val getCurrentTimestampSeconds: () -> Long,
    val makeRegisterRequest: () -> Unit
) : BaseObservable() {
    /**
     * Registration with the site's messaging module; 2 once DeviceRegistrationRequest stored the
     * register reply. Observers are told through property 1.
     */
    var state: Int by ObservableProperty(1, 0, null)
}

/*
 * Shows a non-cancelable alert saying biometrics are not configured. Its negative button only
 * closes the alert. A positive button handled by OpenIntentListener is added only when the UI
 * reports that security settings are available.
 */
package app.lock

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import edu.mbl.m.R

internal fun showNoBiometricDialog(
    ui: AppLockUi,
    context: AppCompatActivity
) {
    val builder = AlertDialog.Builder(context)
    builder.setMessage(R.string.biometric_not_configured_message)
    builder.setTitle(context.getText(R.string.biometric_not_configured_title))
    builder.setCancelable(false)
    builder.setNegativeButton(R.string.biometric_not_configured_negative_button, null)
    if (ui.isSecuritySettingsAvailable()) {
        builder.setPositiveButton(
            R.string.biometric_not_configured_positive_button,
            OpenIntentListener(ui, context)
        )
    }
    builder.create().show()
}

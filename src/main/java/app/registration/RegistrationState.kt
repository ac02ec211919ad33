package app.registration

import android.content.SharedPreferences

/**
 * Clock and request action are passed in as functions, so callers decide both.
 */
class RegistrationState(
    val sharedPreferences: SharedPreferences,
    val getCurrentTimestampSeconds: () -> Long,
    val makeRegisterRequest: () -> Unit
) : d.m.a()

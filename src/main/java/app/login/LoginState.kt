/*
 * Declares a member-less interface, implemented by LoginResultDataPersistorImpl, whose companion
 * holds the constant START.
 */
package app.login

interface LoginState {
    companion object {
        const val START = 0
    }
}

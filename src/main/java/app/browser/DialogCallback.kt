package app.browser

class DialogCallback(
    val onDismiss: (SplashDialogFragment) -> Unit,
    val dialog: SplashDialogFragment,
) : Function0<Unit> {
    /**
     * Passes the captured dialog to onDismiss each time it runs.
     */
    override fun invoke() {
        onDismiss(dialog)
    }
}

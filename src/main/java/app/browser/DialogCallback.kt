package app.browser

class DialogCallback(
    val onAttach: (SplashDialogFragment) -> Unit,
    val dialog: SplashDialogFragment,
) : Function0<Unit> {
    /**
     * Passes the captured dialog to onAttach each time it runs.
     */
    override fun invoke() {
        onAttach(dialog)
    }
}

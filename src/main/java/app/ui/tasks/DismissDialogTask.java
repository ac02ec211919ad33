package app.ui.tasks;

/**
 * Dismisses the host's user menu popup when invoked; the return value is always Unit.
 */
public final class DismissDialogTask implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final BottomLoaderHost host;

    public DismissDialogTask(BottomLoaderHost host) {
        this.host = host;
    }

    @Override
    public kotlin.Unit invoke() {
        host.userMenuPopup.dismiss();
        return kotlin.Unit.INSTANCE;
    }
}

package app.ui.tasks;

/**
 * Dismisses the host's dialog when invoked; the return value is always f.h_2.a.
 */
public final class DismissDialogTask implements f.m.b.a {
    public final BottomLoaderHost host;

    public DismissDialogTask(BottomLoaderHost host) {
        this.host = host;
    }

    @Override
    public Object b() {
        host.dialog.dismiss();
        return f.h_2.a;
    }
}

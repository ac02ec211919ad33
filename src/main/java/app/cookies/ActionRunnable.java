package app.cookies;

public final class ActionRunnable implements Runnable {
    public final f.m.b.a action;

    public ActionRunnable(f.m.b.a action) {
        this.action = action;
    }

    @Override
    public final void run() {
        // The action's return value is discarded.
        f.m.b.a action = this.action;
        f.m.c.j_2.e(action, "$run");
        action.b();
    }
}
